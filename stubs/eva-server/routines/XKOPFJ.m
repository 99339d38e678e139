XKOPFJ	; Stand-in: values of the patient header (HZV/contract status, background colour)
	Q
IVSTAT(P)	; the patient's HZV/contract status text, e.g. "H+V F+ AOK" ("" = none), kept in ^SD(P,"IVSTAT")
	Q $G(^SD(+P,"IVSTAT"))
GetKopfFarbe(T)	; the header background "r,g,b" for T (0 other, 1 private, 2 HZV) from ^PRM("XKOPF","FARBE",T)
	Q $G(^PRM("XKOPF","FARBE",+T))
