QSPBVERW	; Stand-in: QSPB documents ^QSPB("DOC",document ID,...), Message-IDs ^QSPB("MSGID",id)
	Q
SetMessageID(U,ID,MID)	; the sent delivery ID carries the document named in its subject
	N D S D=$G(^MAIL("OUBX",ID,"subject")) S:D="" D=$G(^MAIL("SENT",ID,"subject")) Q:D=""
	S ^QSPB("DOC",D,"uci")=U,^QSPB("DOC",D,"mail")=ID,^QSPB("MSGID",MID)=D
	Q
GetDocumentIDFromMessageID(U,MID)	Q $G(^QSPB("MSGID",MID))
GetDocumentUCI(D)	Q $G(^QSPB("DOC",D,"uci"))
GetMailID(U,D)	Q $G(^QSPB("DOC",D,"mail"))
GetInboxCounter(U,D)	Q $I(^QSPB("DOC",D,"inbox"))
ProtocolMessageReception(U,D,C,T)	S ^QSPB("DOC",D,"prot",C)=$H_"^"_T
	Q
GetMailText(ID)	Q $G(^PRM("KVCONNECT","QSPB","TEXT"),"Diese Nachricht enth{lt QSPB-Dokumentationen.")
MessAssignmentError(U,ID,T)	; a QSPB message of the KIM inbox that belongs to no sent delivery: noted at the mail
	S ^KIMMAIL("INBX",ID,"qspbError")=T,^QSPB("ERROR",ID)=$H_"^"_T
	Q
