FORPAUT	; Stand-in: authentication data of the practice (SMC-B) for the e-prescription Fachdienst
	Q
callGetSmcb(WP,BS)	; "0>>>>" timeouts;;service directory;;client certificate;;password;;debug;;SMC-B cards (">>" between them) of workplace WP's mandant
	N M,C S M=$G(^PRM("TI","AP",WP,3)) Q:M="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Aufrufkontext eingetragen"
	S C=$$CARDS^KIMUTIL("SMC-B",M,"",">>") Q:C="" "1>>Keine SMC-B des Mandanten "_M_" gesteckt"
	Q "0>>>>"_$G(^PRM("ERP","user","timeouts"),"30")_";;"_$$getKonnektorIP^TIVER05(WP)_";;eva.p12;;;;0;;"_C
callVerifyPin(WP,CARD,TO,CS,SDS,P12,PW,DBG,X)	; the PIN of the SMC-B is entered at the card terminal: "0>>>>OK"
	N H S H=$P(CARD,"<<") Q:H=""!'$D(^PRM("TI","KARTE",H)) "1>>Die Karte "_H_" ist nicht gesteckt"
	S $P(^PRM("TI","KARTE",H),"<<",5)="VERIFIED" Q "0>>>>OK"
