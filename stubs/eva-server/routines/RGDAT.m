RGDAT	; Stand-in: sets the date variables of the session (today as $H day and as yyyyMMdd)
	S HEUTE=+$H,HEUTEJ=$ZD($H,"YEARMMDD")
	Q
