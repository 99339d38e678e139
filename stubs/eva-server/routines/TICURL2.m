TICURL2	; Stand-in: qualified signature of documents with the eHBA through the Konnektor's SignatureService (the Konnektor stand-in, curl)
	Q
DOCSIG(IP,TLS,M,WP,IN,OUT,CT,TO,CS,CARD,JOB,SDS,P12,PW,DBG,DEV,CRYPT,CURVES)	; sign file IN (PDF, "/evaext/..." path) into file OUT; "0>>>>" or "code>>text"
	N URL S URL=$$SDS^TICURL1(IP,"SignatureService") Q:URL="" "1>>F}r den Konnektor "_IP_" ist kein Signaturdienst eingetragen"
	Q:$P(CARD,"<<")="" "2>>Es wurde keine Karte angegeben"
	Q $$SIGNFILE($$PATH^TICURL1(IN,WP),$$PATH^TICURL1(OUT,WP),URL,$P(CARD,"<<"))
SIGNFILE(IN,OUT,URL,CARD)	; sign a file of this server through the SignatureService with the card whose handle is CARD
	N IP S:$G(URL)="" IP=$G(^PRM("TI","KONNEKTOR","IP1")),URL=$$SDS^TICURL1(IP,"SignatureService")
	Q:URL="" "1>>Es ist kein Signaturdienst eingetragen"
	Q:$ZSEARCH(IN)="" "3>>Die Datei "_IN_" existiert nicht"
	Q:$$CURL^TICURL1(URL_"/sign?card="_CARD,IN,OUT_".tmp") "4>>Der Konnektor hat das Dokument nicht signiert"
	ZSYSTEM "mv -f '"_OUT_".tmp' '"_OUT_"'"
	Q "0>>>>"_OUT
