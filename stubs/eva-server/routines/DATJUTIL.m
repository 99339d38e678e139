DATJUTIL	; Stand-in: date conversions
	Q
CONV4(T)	; "dd.mm.yyyy" -> $H day
	Q $$D^RLV2(T)
CONV(H,M)	; $H date H as yyyymmdd (M=1, as the session's TAJ), else dd.mm.yyyy
	Q $ZD(+H,$S(M=1:"YEARMMDD",1:"DD.MM.YEAR"))
