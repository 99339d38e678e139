TICURL6	; Stand-in: signature check of a document through the Konnektor's SignatureService (VerifyDocument; the Konnektor stand-in, curl)
	Q
callVerifyDocument(WP,F,B64)	; F = "/evaext/..." file with the document (Base64 if B64); "0>>>>" status<<signer<<time<<Base64 report
	N IP,URL,IN,OUT,R S IP=$$getKonnektorIP^TIVER05(WP),URL=$$SDS^TICURL1(IP,"SignatureService")
	Q:URL="" "1>>F}r den Konnektor ist kein Signaturdienst eingetragen"
	S IN=$$PATH^TICURL1(F,WP),OUT=IN_".report" Q:$ZSEARCH(IN)="" "3>>Die Datei "_F_" existiert nicht"
	Q:$$CURL^TICURL1(URL_"/verify"_$S($G(B64):"?base64=1",1:""),IN,OUT) "4>>Der Konnektor hat die Signatur nicht gepr}ft"
	S R=$$READ^TICURL1(OUT) ZSYSTEM "rm -f '"_OUT_"'"
	Q:R="" "5>>Der Konnektor hat keinen Pr}fbericht geliefert"
	Q "0>>>>"_R
