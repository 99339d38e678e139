EEBRequest	; Stand-in: eEB requests to an insurance company: ^EEB("REQ",n,...); sent through the outbox of the KIM context
	Q
searchKimMail(IK,H)	; the KIM address of insurance IK (VZD entry, ^PRM("EEB","KIM",IK)) into ^K200(H,"mail")
	N M S M=$G(^PRM("EEB","KIM",IK)) Q:M="" "1>>F}r die Kasse "_IK_" ist keine KIM-Adresse bekannt"
	S ^K200(H,"mail")=M Q "0>>>>"_M
createRequest(BSNR,CTX,KZ,FAM,GIV,GEB,STR,HNR,PLZ,ORT,LAND,KVID,IK,DAT,MAIL,PNR)	; store the request; "0>>>>" and its number
	N N Q:MAIL="" "1>>Es ist keine KIM-Adresse der Kasse angegeben"
	Q:KVID="" "2>>Die Versichertennummer fehlt"
	S N=$I(^EEB("REQ"))
	S ^EEB("REQ",N)=$H_"^"_PNR_"^"_IK_"^"_MAIL_"^"_CTX_"^"_KZ_"^"_BSNR
	S ^EEB("REQ",N,"patient")=FAM_"^"_GIV_"^"_GEB_"^"_STR_"^"_HNR_"^"_PLZ_"^"_ORT_"^"_LAND_"^"_KVID_"^"_DAT
	S ^EEB("PNR",PNR,N)=""
	Q "0>>>>"_N
