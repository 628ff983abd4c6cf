/*
 * Receives Open Dictionary API request messages for the service, queues them and answers each one
 * through the service's send methods. handleMessage copies each incoming Message into
 * pendingMessages, and processNextMessage passes the oldest one to handleQuery unless the queue is
 * paused. The service's reply path calls processNextMessage again, so requests are worked one
 * after another. handleQuery validates the bundle, parses the query URI into an ApiQuery, checks
 * the client's API version, then routes morphology or translate requests to a dictionary obtained
 * through getDictionary. ensureDictionaryOpen builds the shared DictionarySet and RemoteTranslator
 * on demand and rebuilds them when the saved selection changes.
 */
package com.evrivo.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.DismissibleActivityBase;
import com.torvibex.DismissibleSnackbar;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.StartTranslateActivity;
import com.torvibex.security.LicenseVerifier;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.SearchResult;
import com.evrivo.core.SearchSettings;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.Serializable;
import java.util.ArrayList;

class ApiMessageHandler extends Handler {
	/**
	 * Decoded form of the request's query URI: an unknown name becomes a null enum value and a
	 * blank size becomes -1.
	 */
	protected static class ApiQuery {
		enum QueryType {
			TRANSLATE("translate"),
			MORPHOLOGY("morphology");

			private final String typeName;
			
			private QueryType(String typeName) {
				this.typeName = typeName;
			}
			
			/**
			 * Matches the exact, case-sensitive name. Null or unknown input yields null, which
			 * handleQuery refuses for the type.
			 */
			static QueryType fromName(String queryType) {
				for (QueryType qt : values())
					if (qt.typeName.equals(queryType))
						return qt;
				return null;
			}
		}
		
		enum QueryId {
			TRANSLATE_AS_TEXT("translate_as_text"),
			TRANSLATE_AS_IMAGE("translate_as_image"),
			MORPHO_BASE_FORMS("morpho_base_forms");

			private final String queryName;
			
			private QueryId(String queryName) {
				this.queryName = queryName;
			}
			
			static QueryId fromName(String queryName) {
				for (QueryId qi : values())
					if (qi.queryName.equals(queryName))
						return qi;
				return null;
			}
		}
		
		enum ResultMode {
			FULL("full"),
			SHORT("short");
			
			private final String modeName;
			
			private ResultMode(String modeName) {
				this.modeName = modeName;
			}

			static ResultMode fromName(String modeName) {
				for (ResultMode mn : values())
					if (mn.modeName.equals(modeName))
						return mn;
				return null;
			}
		}

		final QueryType type;
		final QueryId id;
		final ResultMode mode;
		/**
		 * Holds -1 when the parameter is absent or empty, and is passed unchanged to the image
		 * reply.
		 */
		final int width;
		final int height;
		
		ApiQuery(String type, String id, String mode, String width, String height) {
			this.type = QueryType.fromName(type);
			this.id = QueryId.fromName(id);
			this.mode = ResultMode.fromName(mode);
			// Integer.valueOf throws NumberFormatException on non-numeric text, which handleQuery
			// reports as an illegal query param.
			this.width = TextUtils.isEmpty(width) ? -1 : Integer.valueOf(width);
			this.height = TextUtils.isEmpty(height) ? -1 : Integer.valueOf(height);
		}
		
		/**
		 * The URI host selects the QueryType and its parameters fill the rest. For example, host
		 * translate with queryId=translate_as_image&mode=short&width=300 gives TRANSLATE,
		 * TRANSLATE_AS_IMAGE, SHORT, width 300 and height -1.
		 */
		static ApiQuery parse(String query) {
			final Uri queryUri = Uri.parse(query);
			
			final ApiQuery apiQuery = new ApiQuery(
				queryUri.getHost(), 
				queryUri.getQueryParameter("queryId"), 
				queryUri.getQueryParameter("mode"),
				queryUri.getQueryParameter("width"),
				queryUri.getQueryParameter("height")
			);
			
			return apiQuery;
		}
	}

	protected OpenDictionaryAPIService service;
	private RemoteTranslator translator;
	private DictionarySet dictionary;
    private DictionaryLoader dictionaryLoader;
	/**
	 * While true, processNextMessage leaves requests waiting in pendingMessages until resumeQueue
	 * is called.
	 */
	private boolean queueBlocked = false;
	/**
	 * First-in, first-out list of copied request messages; the oldest is taken from index 0.
	 */
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();
	
	/**
	 * Action codes are registered once per class load, and actionListener tells the two snackbar
	 * actions apart by them.
	 */
	private static final int launchAppAction = DismissibleActivityBase.registerToast();
	private static final int showResultAction = DismissibleActivityBase.registerToast();
	private final DismissibleActivityBase.ToastClickCallback actionListener = new DismissibleActivityBase.ToastClickCallback() {
		@Override
		public void onToastClicked(int aActionCode, Serializable aAnnotation) {
			if (aActionCode == launchAppAction) {
				// Relaunches this package's own launch activity in a fresh task, with an extra
				// marking it as coming from the API.
				final Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
        		intent.putExtra(com.torvibex.container.launch.LaunchRouter.fromOdapiExtra, true);
                service.startActivity(intent);
			} else if (aActionCode == showResultAction) {
				// The annotation is the LookupResult that translate passes to
				// DismissibleSnackbar.show.
				final RemoteTranslator2.LookupResult item = (RemoteTranslator2.LookupResult) aAnnotation;
				final String wordToShow = item.word;
				final String pack = item.productId;
				// If the result belongs to another product, that product is opened and the
				// dictionary reloaded before the list switch.
				if (!pack.equals(LaunchApplication.getCurrentProduct().code)) {
					com.torvibex.LaunchTarget.openSource(ProductCatalog.getInstance().getProduct(pack), false);
                    ensureDictionaryOpen();
				}
				// The switch takes effect only when item.dictionaryIndex is one of the set's
				// lists.
				DictionaryHelper.switchDictionary(service, dictionary, item.dictionaryIndex);
				final Intent intent = new Intent(service, StartTranslateActivity.class)
                        .putExtra("client", "Evrivo")
				        .putExtra("not_widget_feature", "really")
						.putExtra("query", "look_elsewhere")
						.putExtra("value", wordToShow)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);
			}
		}
	};

	public ApiMessageHandler(OpenDictionaryAPIService service) {
		this.service = service;
		dictionaryLoader = new DictionaryLoader(service.getApplicationContext());
	}

    /**
     * Returns true only when a DictionarySet is loaded. It opens a product if the service has none
     * open yet and reloads settings. It rebuilds the dictionary and translator when none exists or
     * when refreshSavedSelection reports a change. A createDictionary result other than ERROR_NO
     * ends with false.
     */
    private boolean ensureDictionaryOpen() {
        if (!service.dictionaryOpened)
            service.dictionaryOpened = DictionaryHelper.openDictionary(false);
        if (!service.dictionaryOpened)
            return false;
        final Context context = service.getApplicationContext();
        boolean reopen = LaunchApplication.refreshSavedSelection();
        SearchSettings.loadState(context);

        if (dictionary == null || reopen) {
            if (dictionaryLoader.createDictionary() != DictionaryLoader.OpenResult.ERROR_NO)
                return false;
            dictionary = dictionaryLoader.getDictionary();
            if (dictionary != null) {
                final Dictionary defaultDictionary = dictionary.getDefaultDictionary();
                // The translator is bound to the default dictionary and is also registered as the
                // engine's sound listener below.
                translator = new RemoteTranslator(context, defaultDictionary, dictionary);
                final JNIEngine engine = dictionary.getPrimaryEngine();
                if (engine != null) {
                    engine.setRegistrationMode(CoreController.RegistrationState.regSuper.ordinal());
                    engine.setSoundListener(translator);
                }

            }
        }
        return dictionary != null;
    }

    /**
     * Returns the default dictionary with its active list selected. Otherwise it returns null,
     * having already sent an error reply and shown a notice, so callers only need a null check.
     */
    protected Dictionary getDictionary(Message req) {
        Dictionary dict = null;

        if (!LicenseVerifier.isAllowed()) {
            service.sendDatabaseUnavailable(req, "LVL ERROR");
            LicenseVerifier.showUnlicensedSnackbar(service);
        } else if (ensureDictionaryOpen() && LaunchApplication.getCurrentProduct().shouldShowPrivacyPolicy()) {
            dict = dictionary.getDefaultDictionary();
            dict.selectList(DictionaryHelper.resolveDictionaryId(dictionary));
        } else {
            service.sendDatabaseUnavailable(req, "Can't open database");
            // With a single product there is no download action, only the no-dictionary message.
            final String label = ProductCatalog.getInstance().hasSingleProduct() ? null : service.getString(R.string.odapi_download_action);
            final String toastString = service.getString(ProductCatalog.getInstance().hasSingleProduct() ? R.string.no_dictionary : R.string.odapi_no_dictionaries);
            DismissibleSnackbar.show(service, launchAppAction, toastString, label == null ? null : label.toUpperCase(service.getResources().getConfiguration().locale), null, actionListener);
        }

        return dict;
    }

	protected ApiQuery parseQuery(Bundle request) {
		return ApiQuery.parse(request.getString("query"));
	}

	/**
	 * The client param is a URI whose open_dictionary_api_version_code parameter holds the
	 * version. A missing or non-numeric value makes parseInt throw NumberFormatException, which
	 * handleQuery reports as an illegal client.
	 */
	protected int parseClientVersion(Bundle request) {
		final Uri clientUri = Uri.parse(request.getString("client"));
		final String versionParameter = clientUri.getQueryParameter("open_dictionary_api_version_code");
		return Integer.parseInt(versionParameter);
	}

    /**
     * Reads the minimum client version from this app's manifest meta-data; Bundle.getInt yields 0
     * when the key is absent.
     */
    protected int getMinVersionCode(Message req) throws Exception {
		try {
			return service.getApplicationContext().getPackageManager()
					.getApplicationInfo(service.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getInt("open.dictionary.api.minVersionCode");
		} catch (final PackageManager.NameNotFoundException e) {
            service.sendIncorrectParameters(req, "\"client\" param is illegal", e);
			throw new Exception();
		}
	}

	void pauseQueue() {
		queueBlocked = true;
	}

	/**
	 * Unblocking immediately starts the oldest waiting request, if there is one.
	 */
	void resumeQueue() {
		queueBlocked = false;
		processNextMessage();
	}

	String getValueParam(Message req) {
		// Leading and trailing whitespace is removed. A null value throws NullPointerException,
		// which handleQuery reports as an illegal value.
		return req.getData().getString("value").trim();
	}

	/**
	 * Handles at most one message per call; the next one starts when the service's sendReply calls
	 * back here.
	 */
	void processNextMessage() {
		if (!queueBlocked && !pendingMessages.isEmpty()) {
			handleQuery(pendingMessages.remove(0));
		}
	}

	protected void translate(Message req, ApiQuery query, Dictionary dictionary, String mime) {
		try {
			// Only the two translate ids are accepted here, so MORPHO_BASE_FORMS under a translate
			// host is refused.
			if (ApiQuery.QueryId.TRANSLATE_AS_TEXT != query.id && ApiQuery.QueryId.TRANSLATE_AS_IMAGE != query.id)
				service.sendIncorrectParameters(req, "Query id \"" + query.id + "\" is unsupported", null);
			else {
				// The lookup uses mime, which handleQuery fills with the trimmed value param.
				final RemoteTranslator2.LookupResult lookupResult = RemoteTranslator2.lookupWord(service, dictionary, mime);
				if (lookupResult.found) {
					final RemoteTranslator2 rtrn2 = new RemoteTranslator2(service);
					switch (query.id) {
					case TRANSLATE_AS_TEXT:
						// The mode name and, for images, width and height (-1 when absent) pass
						// through to RemoteTranslator2.
						rtrn2.sendTranslation(req, dictionary, translator, lookupResult.item, query.mode.modeName);
						break;
					case TRANSLATE_AS_IMAGE:
						rtrn2.sendTranslationImage(req, dictionary, translator, lookupResult.item, query.mode.modeName, query.width, query.height);
						break;
					default:
                        break;
					}
				} else {
					// The error reply is sent first; the snackbar or toast below is only a local
					// notice.
					service.sendErrorState(req, "Word not found.");
					// A non-null productId lets the snackbar's view action open this result later
					// through the showResultAction branch.
					if (lookupResult.productId != null) {
						final DictionarySet aDictionarySet = dictionary.getDictionarySet();
						final String dictionaryName = aDictionarySet.getTitle(Language.fromContext(service), 2);
						final String toastString = service.getString(R.string.odapi_nothing_found_in_current_dir, dictionaryName);
						final String label = service.getString(R.string.odapi_view_action)
								.toUpperCase(service.getResources().getConfiguration().locale);
						DismissibleSnackbar.show(service, showResultAction, toastString, label, lookupResult, actionListener);
					} else
						ToastUtils.showImageToast(service, service.getString(R.string.no_match), R.drawable.icon);
				}
			}
        } catch (final Throwable e) {
            // IllegalArgumentException becomes an incorrect-parameters reply carrying its message.
            // Anything else becomes an internal error naming the word, e.g. Translate "cat" error
            // (NullPointerException).
            if (e instanceof IllegalArgumentException)
                service.sendIncorrectParameters(req, e.getMessage(), e);
            else
                service.sendInternalError(req, "Translate \"" + mime + "\" error "
                        + "(" + e.getClass().getSimpleName()
                        + (e.getMessage() != null ? ": " + e.getMessage() : "") + ")", e);
        }
	}

	/**
	 * Checks run in a fixed order, and each failure sends one error reply and stops: missing
	 * bundle keys, query parse, client version, value param, query type. Only then is a dictionary
	 * fetched and the request routed.
	 */
	protected void handleQuery(Message req) {
		if (req.getData() == null || !req.getData().containsKey("query") || !req.getData().containsKey("client") || !req.getData().containsKey("value")) {
			final String missedParam;
			if (req.getData() == null)
				missedParam = "data bundle";
			else if (!req.getData().containsKey("query"))
				missedParam = "query";
			else if (!req.getData().containsKey("client"))
				missedParam = "client";
			else if (!req.getData().containsKey("value"))
				missedParam = "value";
			else
				return;

			service.sendIncorrectParameters(req, "\"" + missedParam + "\" param is missed", null);
		} else {
			final ApiQuery query;
			try {
				query = parseQuery(req.getData());
            } catch (final Exception e) {
                service.sendIncorrectParameters(req, "\"query\" param is illegal", e);
				return;
			}

			try {
				final int clientVersion = parseClientVersion(req.getData());
                final int libVersion = getMinVersionCode(req);
				// Example: client version 2 against a manifest minimum of 3 gets a version error,
				// while equal versions pass.
				if (clientVersion < libVersion) {
                    service.sendVersionError(req, clientVersion, libVersion);
					return;
				}
            } catch (final Exception e) {
                service.sendIncorrectParameters(req, "\"client\" param is illegal", e);
				return;
			}
			
			
			final String param;
			try {
				param = getValueParam(req);
            } catch (Exception e) {
                service.sendIncorrectParameters(req, "\"value\" param is illegal", e);
				return;
			}

			// A null type from an unknown host is refused before the switch.
			if (query.type == null) {
				service.sendIncorrectParameters(req, "\"query\" param is illegal", null);
				return;
			}
			switch (query.type) {
			case MORPHOLOGY:
				final Dictionary morphologyDictionary = getDictionary(req);
				if (morphologyDictionary != null) {
					try {
						if (ApiQuery.QueryId.MORPHO_BASE_FORMS == query.id) {
							// Base forms come from findEntry on the trimmed value; sendMorphology
							// handles a null or empty result.
							final SearchResult result = morphologyDictionary.findEntry(param, false, false);
                            service.sendMorphology(req, result);
                        } else
                            service.sendIncorrectParameters(req, "Query id \"" + query.id + "\" is unsupported", null);
                    } catch (final Throwable e) {
                        if (e instanceof IllegalArgumentException)
                            service.sendIncorrectParameters(req, e.getMessage(), e);
                        else
                            service.sendInternalError(req, "Morphology \"" + param + "\" error "
                                    + "(" + e.getClass().getSimpleName()
                                    + (e.getMessage() != null ? ": " + e.getMessage() : "") + ")", e);
                    }
				}
				break;
			case TRANSLATE:
				final Dictionary dictionary = getDictionary(req);
				if (dictionary != null) {
					translate(req, query, dictionary, param);
				} 
			}
		}
	}

	@Override
	public void handleMessage(final Message msg) {
		super.handleMessage(msg);
		final Message copy = Message.obtain(msg);

		new Handler().post(new Runnable() {
			 @Override
			public void run() {
				pendingMessages.add(copy);
				processNextMessage();
			}
		});
	}
}
