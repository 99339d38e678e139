TIVER03	; Stand-in: TI settings of the workplaces, from ^PRM("TI",...)
	Q
GENSVER()	; service versions of the Konnektor, as the TI client takes them
	Q $G(^PRM("TI","KONNEKTOR","SVER"))
GINFO2(F,X,EIO)	; field F of the workplace's TI context (3 = mandant)
	Q $G(^PRM("TI","AP",EIO,F))
CREMEN2(EIO)	; the mandants to choose from: mandant^description, "$&" between them
	N M,R S M="",R="" F  S M=$O(^PRM("TI","MANDANT",M)) Q:M=""  S R=R_$S(R="":"",1:"$&")_M_"^"_^(M)
	Q R
CHOMEN2(EIO)	; the other card terminals: ID^name, "$&" between them
	N C,R S C="",R="" F  S C=$O(^PRM("TI","CTID",C)) Q:C=""  I C'=$$KINFO2(6,8,EIO) S R=R_$S(R="":"",1:"$&")_C_"^"_$P(^PRM("TI","CTID",C),"$&")
	Q R
KINFO2(F,X,EIO)	; field F/X of the workplace's card terminal settings (6,8 = card terminal ID)
	Q $G(^PRM("TI","AP",EIO,F,X))
getTimeouts()	; the nine timeouts of the TI client in seconds, $C(4) between them
	N I,R S R="" F I=1:1:9 S R=R_$S(I=1:"",1:$C(4))_$G(^PRM("TI","TIMEOUT",I),30)
	Q R
