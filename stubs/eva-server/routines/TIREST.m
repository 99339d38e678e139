TIREST	; Stand-in: the Konnektor's management interface (firmware updates); a device, so the update is only planned in ^PRM("TI","KONNEKTOR","UPDATE")
	Q
startKonnektorUpdate(V,USER,PW,T,A,B,C)	; plan the firmware update to version V at T (milliseconds since 1970) by the admin USER; answers the text for the user
	Q:USER=""!(PW="") "Benutzername und Passwort des Konnektor-Administrators fehlen"
	N H S H=T\86400000+47117_","_(T#86400000\1000) S ^PRM("TI","KONNEKTOR","UPDATE")=V_"^"_T_"^"_USER
	Q "Das Firmware-Update auf Version "_V_" ist f}r den "_$ZD(H,"DD.MM.YEAR")_" um "_$ZD(H,"24:60")_" Uhr (UTC) geplant"
