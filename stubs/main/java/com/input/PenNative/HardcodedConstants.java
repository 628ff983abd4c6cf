// Stand-in for the handwriting recognizer library (com.input.PenNative, not served): its language codes.
package com.input.PenNative;

public class HardcodedConstants {

	public enum crmLanguage {
		crmLanguageEnglish("en"), crmLanguageGerman("de"), crmLanguageFrench("fr"), crmLanguageSpanish("es"),
		crmLanguageItalian("it"), crmLanguagePortuguese("pt"), crmLanguageDutch("nl"), crmLanguagePolish("pl"),
		crmLanguageRussian("ru"), crmLanguageTurkish("tr"), crmLanguageChinese("zh"), crmLanguageKorean("ko");

		final String isoCode;

		crmLanguage(String isoCode) {
			this.isoCode = isoCode;
		}

		public char getCode() {
			return (char) (ordinal() + 1);
		}
	}
}
