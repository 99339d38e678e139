TICURL1	; Stand-in: helpers of the TI curl routines (text conversion, server file area, certificate files)
	Q
UTF2E(X)	; UTF-8 byte pairs of the German umlauts to their single Latin-1 characters
	N I,P,R,L S R=X,L=$C(228,246,252,196,214,220,223) F I=1:1:7 S P=$C(195,$P("164,182,188,132,150,156,159",",",I)) F  Q:R'[P  S R=$P(R,P)_$E(L,I)_$P(R,P,2,999)
	Q R
EVAEXT(EIO)	; the server folder behind the client's "/evaext" (^PRM("EVAEXT",EIO), else evaext in the data folder)
	N P S P=$G(^PRM("EVAEXT",+$G(EIO))) Q $S(P'="":P,1:$ZDIRECTORY_"evaext")
PATH(P,EIO)	; a "/evaext/..." path of the client as a path on this server
	Q $S($E(P,1,8)="/evaext/":$$EVAEXT($G(EIO))_$E(P,8,$L(P)),1:P)
writeP12ForId(EIO,KID)	; the client-system certificate of Konnektor KID (Base64 in ^PRM) as <evaext>/eva.p12
	N D S D=$$GETVAL^UTIL1($NA(^PRM("TI","KONNEKTOR","eva.p12"))) Q:D="" "1>>F}r den Konnektor "_KID_" ist kein Clientsystem-Zertifikat gespeichert"
	Q $$WRITE($$EVAEXT(EIO)_"/eva.p12",D)
writeKonCertFile(KID,EIO,FLAG)	; the Konnektor's certificate (Base64 in ^PRM) as <evaext>/konnektor.cer
	N D S D=$$GETVAL^UTIL1($NA(^PRM("TI","KONNEKTOR","konnektor.cer"))) Q:D="" "1>>F}r den Konnektor "_KID_" ist kein Zertifikat gespeichert"
	Q $$WRITE($$EVAEXT(EIO)_"/konnektor.cer",D)
WRITE(F,B64)	; decode Base64 B64 into file F; "0>>>>" and the file
	N T S T=F_".b64" O T:(newversion) U T W B64 C T
	ZSYSTEM "base64 -d '"_T_"' > '"_F_"'" Q:$ZSYSTEM "1>>Die Datei "_F_" konnte nicht geschrieben werden"
	ZSYSTEM "rm -f '"_T_"'" Q "0>>>>"_F
CURL(URL,IN,OUT)	; POST file IN to URL of the Konnektor stand-in, answer into file OUT; 0 = done
	ZSYSTEM "curl -s -k -f -o '"_OUT_"' --data-binary '@"_IN_"' -H 'Content-Type: application/octet-stream' '"_URL_"'"
	Q $ZSYSTEM
READ(F)	; the first line of file F ("" if missing)
	N X S X="" O F:(readonly:exception="G READE") U F R X C F Q X
READE	Q ""
SDS(IP,SVC)	; the endpoint of a Konnektor service (service directory ^PRM("TI","KONNEKTOR","SDS",ip,service,"endpoint"))
	Q $G(^PRM("TI","KONNEKTOR","SDS",IP,SVC,"endpoint"))
