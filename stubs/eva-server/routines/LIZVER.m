LIZVER	; Stand-in of the licence check: no licence is ever active
	Q
isLicenseActive(ID,IGN)	Q 0
