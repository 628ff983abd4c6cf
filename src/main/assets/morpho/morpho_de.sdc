MRF1
Tage	Tag	Substantiv
Tagen	Tag	Substantiv
Tages	Tag	Substantiv
Abende	Abend	Substantiv
Abends	Abend	Substantiv
Rechnungen	Rechnung	Substantiv
Bahnhöfe	Bahnhof	Substantiv
verstehe	verstehen	Verb
versteht	verstehen	Verb
kostet	kosten	Verb
spricht	sprechen	Verb
danke	danken	Verb
danke	Danke	Interjektion
