TIVER03	; Stand-in: TI settings of the workplaces, from ^PRM("TI",...)
	Q
GENSVER()	; service versions of the Konnektor, as the TI client takes them
	Q $G(^PRM("TI","KONNEKTOR","SVER"))
GINFO2(F,X,EIO)	; field F of the workplace's TI context (3 = mandant)
	Q $G(^PRM("TI","AP",EIO,F))
