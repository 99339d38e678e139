TICURL5	; Stand-in: Konnektor contexts of a workplace and card certificates (CertificateService of the Konnektor stand-in, curl)
	Q
getContexts(EIO)	; "0>>>>" and the workplace's calling contexts mandant$&client system$&workplace, ">>" between them
	N M,R S R="",M=$G(^PRM("TI","AP",EIO,3)) S:M'="" R=M_"$&EVA$&"_EIO
	Q:R="" "1>>F}r den Arbeitsplatz "_EIO_" ist kein Aufrufkontext eingetragen"
	Q "0>>>>"_R
readCardCertificate(IP,TLS,M,WP,USER,H,REF,TO,CS,SDS,P12,PW,DBG,DEV,CRYPT,BP)	; "0>>>>" and the Base64 certificate REF (C.ENC, C.AUT, ...) of card H
	N URL,IN,OUT,R S URL=$$SDS^TICURL1(IP,"CertificateService") Q:URL="" "1>>F}r den Konnektor "_IP_" ist kein Zertifikatsdienst eingetragen"
	S IN=$$EVAEXT^TICURL1(WP)_"/cert"_$J_".req",OUT=IN_".res"
	O IN:(newversion) U IN W H_"<<"_REF_"<<"_CRYPT C IN
	I $$CURL^TICURL1(URL_"/readCardCertificate",IN,OUT) ZSYSTEM "rm -f '"_IN_"'" Q "2>>Der Konnektor hat das Zertifikat nicht geliefert"
	S R=$$READ^TICURL1(OUT) ZSYSTEM "rm -f '"_IN_"' '"_OUT_"'"
	Q $S(R="":"3>>Die Karte "_H_" hat kein Zertifikat "_REF,1:"0>>>>"_R)
