DATJUTIL	; Stand-in: date conversions
	Q
CONV4(T)	; "dd.mm.yyyy" -> $H day
	Q $$D^RLV2(T)
