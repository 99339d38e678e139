KVDTDTR6	; Stand-in: KV data transfer (1-Click billing) over KIM: receipts of the deliveries
	Q
messMDN(U,ID)	; the inbox mail ID is the MDN of a 1-Click delivery: the sent mail it answers (its original Message-ID, ^KIMMAILI("MSGID",id,"SENT"))
	; gets the MDN's delivery time in "mdn"
	N O,S S O=$O(^KIMMAIL("INBX",ID,"originalMsgid","")) Q:O=""  S S=$G(^KIMMAILI("MSGID",O,"SENT")) Q:S=""
	S:$D(^KIMMAIL("SENT",S)) ^KIMMAIL("SENT",S,"mdn")=$G(^KIMMAIL("INBX",ID))
	Q
