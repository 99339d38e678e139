KVCONNEH	; Stand-in: the KV-Connect event log in ^MAILQ("LOG",n) = $H^level^mail ID^service^text
	Q
KVCLOG(U,LEV,ID,TYP,MSG)	S ^MAILQ("LOG",$I(^MAILQ("LOG")))=$H_"^"_LEV_"^"_ID_"^"_TYP_"^"_MSG
	Q
