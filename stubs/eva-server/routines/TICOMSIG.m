TICOMSIG	; Stand-in: comfort signatures of eHBAs, ^TICOMSIG(uuid,field); each allows ^PRM("TI","KONNEKTOR","SIGNATUR","KOMFORTSIGNATUR","ANZAHL") (250) signatures
	Q
adoptTISettings(M,WP)	; 1 = the workplace has a TI calling context
	Q $S($G(^PRM("TI","AP",WP,3))'="":1,1:0)
createComfortSignatureKIM(EIO,KZ,PW,M,CS,WP,H,T,HOLDER,CT,X,ICCSN)	; "0>>>>" mandant>>workplace>>uuid>>user>>card
	N U,C Q:H=""!'$D(^PRM("TI","KARTE",H)) "-670>>Die Karte "_H_" ist nicht gesteckt"
	Q:PW="" "-671>>Es wurde keine PIN eingegeben"
	S U=$$GUID^UTIL1(),C=^PRM("TI","KARTE",H)
	S ^TICOMSIG(U,"CARD")=C,^TICOMSIG(U,"MANDANT")=M,^TICOMSIG(U,"CLISYSTM")=CS,^TICOMSIG(U,"WPLACEID")=WP,^TICOMSIG(U,"USER")=KZ,^TICOMSIG(U,"EIO")=EIO
	S ^TICOMSIG(U,"REMAINING")=$G(^PRM("TI","KONNEKTOR","SIGNATUR","KOMFORTSIGNATUR","ANZAHL"),250),^TICOMSIG(U,"CREATED")=$H
	Q "0>>>>"_M_">>"_WP_">>"_U_">>"_KZ_">>"_C
deleteComfortSignatureKIM(EIO,M,CS,WP,H,T,HOLDER,CT,U)	Q:'$D(^TICOMSIG(U)) "1>>Die Komfortsignatur "_U_" existiert nicht"
	K ^TICOMSIG(U) Q "0>>>>"
requestRemainingSignatures2(UUIDS)	; "uuid;remaining" pairs, "&" between them
	N I,U,R S R="" F I=1:1:$L(UUIDS,";") S U=$P(UUIDS,";",I) I U'="",$D(^TICOMSIG(U)) S R=R_$S(R="":"",1:"&")_U_";"_+$G(^TICOMSIG(U,"REMAINING"))
	Q R
USE(U)	; one signature of comfort signature U is used
	S:$D(^TICOMSIG(U,"REMAINING")) ^TICOMSIG(U,"REMAINING")=^TICOMSIG(U,"REMAINING")-1 Q
