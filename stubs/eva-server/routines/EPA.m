EPA	; Stand-in: access protocol of the ePA in ^EPA("log","access",patient (0 = none),n,field)
	Q
protocolAccess(ACT,DOK,PAT,REP,UID,TIT,CODES,EXP)	;
	N N S N=$O(^EPA("log","access",PAT,""),-1)+1
	S ^EPA("log","access",PAT,N,"action")=ACT,^("documentation abbreviation")=DOK,^("time")=$H
	S:PAT ^EPA("log","access",PAT,N,"insurant ID")=$G(^SD(PAT_".12"))
	S:$G(REP)'="" ^EPA("log","access",PAT,N,"repositoryUniqueID")=REP
	S:$G(UID)'="" ^EPA("log","access",PAT,N,"documentUniqueID")=UID
	S:$G(TIT)'="" ^EPA("log","access",PAT,N,"documentTitle")=TIT
	S:$G(CODES)'="" ^EPA("log","access",PAT,N,"adhoc codes")=CODES
	S:$G(EXP)'="" ^EPA("log","access",PAT,N,"adhoc expiration")=EXP
	Q
