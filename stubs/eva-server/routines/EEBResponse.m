EEBResponse	; Stand-in: eEB answers of insurance companies arriving in the KIM inbox; the insurance data per patient ^EEB("DATA",patient)
	Q
processResponse(ID,WP)	; the answer mail ID of the inbox: its eEB XML into ^K200(handle); "0>>>>" and the handle
	N H,D S D=$O(^KIMMAIL("INBX",ID,"documents",""),-1) Q:D="" "1>>Die Nachricht "_ID_" enth{lt keine Ersatzbescheinigung"
	S H=$I(^K200) M ^K200(H)=^KIMMAIL("INBX",ID) S ^KIMMAIL("INBX",ID,"eeb")=$H
	Q "0>>>>"_H
saveEEBData(PNR,H)	; the insurance data of ^K200(H) become the patient's: ^EEB("DATA",PNR)
	Q:'$D(^K200(H)) "1>>Die Daten der Ersatzbescheinigung fehlen"
	K ^EEB("DATA",PNR) M ^EEB("DATA",PNR)=^K200(H) S ^EEB("DATA",PNR)=$H
	Q "0>>>>"_PNR
