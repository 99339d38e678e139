LIZVER2	; Stand-in of the licence status: every licence is inactive, none can be activated
	Q
getLizStatus(TYP)	; lines "licence$&active$&ordered by", for the base modules only
	Q:TYP'="base" ""
	Q "AIS$&0$&"_$C(10)_"Archiv$&0$&"
getLicenseCount(ID)	Q 0
activateLicense(NR,LIZ,TXT)	Q
