EVAFAXS	; Stand-in: EVA-Fax log ^EVAFAX("LOG",category,n)=$H^level^text
	Q
LOG(KAT,T,LV)	; one entry of category KAT with level LV
	S ^EVAFAX("LOG",KAT,$I(^EVAFAX("LOG",KAT)))=$H_"^"_LV_"^"_T
	Q
