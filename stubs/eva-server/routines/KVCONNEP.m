KVCONNEP	; Stand-in: filing of received KV-Connect mails into the patient record
	Q
TGABLAGE(U,ID)	; queue the inbox mail ID for filing (the practice files it from ^MAILQ("TG"))
	S:$D(^MAIL("INBX",ID)) ^MAILQ("TG",ID)=$H
	Q
getBrScheinNr(ID)	; the case (Schein) number noted at eArztbrief mail ID of the KIM outbox or sent folder
	Q $G(^KIMMAIL("SENT",ID,"schein"),$G(^KIMMAIL("OUBX",ID,"schein")))
