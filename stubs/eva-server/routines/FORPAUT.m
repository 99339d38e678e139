FORPAUT	; Stand-in: authentication data of the practice (SMC-B) for the e-prescription Fachdienst
	Q
callGetSmcb(WP,BS)	; "0>>>>" timeouts;;service directory;;client certificate;;password;;debug;;SMC-B cards (">>" between them) of workplace WP's mandant
	N M,C S M=$G(^PRM("TI","AP",WP,3)) Q:M="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Aufrufkontext eingetragen"
	S C=$$CARDS^KIMUTIL("SMC-B",M,"",">>") Q:C="" "1>>Keine SMC-B des Mandanten "_M_" gesteckt"
	Q "0>>>>"_$G(^PRM("ERP","user","timeouts"),"30")_";;"_$$getKonnektorIP^TIVER05(WP)_";;eva.p12;;;;0;;"_C
callVerifyPin(WP,CARD,TO,CS,SDS,P12,PW,DBG,X)	; the PIN of the SMC-B is entered at the card terminal: "0>>>>OK"
	N H S H=$P(CARD,"<<") Q:H=""!'$D(^PRM("TI","KARTE",H)) "1>>Die Karte "_H_" ist nicht gesteckt"
	S $P(^PRM("TI","KARTE",H),"<<",5)="VERIFIED" Q "0>>>>OK"
callGetDiscovery(WP)	; the IDP's discovery document over workplace WP's Konnektor; no IDP here, so the answer names the Konnektor and mandant
	N M S M=$G(^PRM("TI","AP",WP,3)) Q:M="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Aufrufkontext eingetragen"
	Q:$$getKonnektorIP^TIVER05(WP)="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Konnektor eingetragen"
	Q "0>>>>DiscoveryDocument }ber den Konnektor "_$$getKonnektorIP^TIVER05(WP)_" f}r den Mandanten "_M_" abgerufen"
callAuthenticate(BS,WP)	; authentication at the IDP with the SMC-B of workplace WP's mandant, whose PIN must be verified
	N M,C,E S M=$G(^PRM("TI","AP",WP,3)) Q:M="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Aufrufkontext eingetragen"
	S C=$P($$CARDS^KIMUTIL("SMC-B",M,"",">>"),">>") Q:C="" "1>>Keine SMC-B des Mandanten "_M_" gesteckt"
	S E=$$SMCB^FORPROU($P(C,"<<")) Q:E'="" "1>>"_E
	Q "0>>>>Authentisierung mit der SMC-B "_$P(C,"<<")_" ("_$P(C,"<<",3)_") erfolgreich"
