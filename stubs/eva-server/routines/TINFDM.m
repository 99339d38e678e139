TINFDM	; Stand-in: card list and card terminals of the older NFDM curl path (cards as in ^NFDM)
	Q
callGetCards(EIO)	Q $$callGetCards^KIMUTIL(EIO,"","","","")
callGetCardTerminals(MAN,EIO)	; "0>>>>" and the terminals ID<<name, ">>" between them
	N C,R S C="",R="" F  S C=$O(^PRM("TI","CTID",C)) Q:C=""  S R=R_$S(R="":"",1:">>")_C_"<<"_$P(^(C),"$&")
	Q "0>>>>"_R
