FIB4	; Stand-in: FIB-4 score; ^FIB4(pid,day)=score, filing text group in ^PRM("FIB4","TG") (default LA)
	Q
saveScore(P,H,S)	; stores the score of day H; answers "" on success
	Q:'P!'H "Patient oder Datum fehlt"
	S ^FIB4(+P,+H)=S
	Q ""
getScoreHistory(P)	; one line "day$&score" per stored score, oldest first
	N H,R S H="",R=""
	F  S H=$O(^FIB4(+P,H)) Q:H=""  S R=R_$S(R="":"",1:$C(10))_H_"$&"_^FIB4(+P,H)
	Q R
writeToFallakte(P,DK,D,TXT,S,GOT,GOTD,GPT,GPTD,TH,THD)	; files score and values in the record; answers "" on success
	N T,X S T=$G(^PRM("FIB4","TG")) S:T="" T="LA"
	S X="FIB-4-Score: "_$FN(S,"",2)_" "_TXT_" (GOT "_GOT_" U/l vom "_GOTD_", GPT "_GPT_" U/l vom "_GPTD_", Thrombozyten "_TH_" G/l vom "_THD_")"
	D ADDTG^EVASRV(+P,T,$H,X,DK)
	Q ""
