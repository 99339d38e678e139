TMGUI01	; Stand-in: appointment plan actions (appointments in ^TM, see ^UTIL3)
	Q
SETNW2(TP,TNR,TTJ,MIN,NR,EIO,DK)	; toggles "not taken" (marker "-" and the time) of an appointment: "0" done, "1 reason" else
	N X,K S K=$NA(^TM(TP,TTJ,MIN,NR))
	Q:'$D(@K) "1 Termin nicht gefunden"
	Q:$P($G(@K@(1)),";",3)'=TNR "1 Termin geh"_$C(246)_"rt zu einem anderen Patienten"
	S X=@K I $P(X,";",6)'="",$E($P(X,";",6))'="-" Q "1 Patient ist bereits im Wartezimmer"
	S $P(X,";",6)=$S($P(X,";",6)="":"-"_$P($H,",",2),1:""),$P(X,";",10)=$H,@K=X
	Q 0
