TMGUI05	; Stand-in: appointments of a temporary patient (TNR "T...") handed to a registered patient
	Q
TNR2PNR(U,TNR,PNR,EIO,DK)	; all appointments of TNR become appointments of PNR: "0" done, "1 reason" else
	N P,T,M,R,N Q:$E(TNR)'="T" "1 Keine tempor"_$C(228)_"re Terminnummer"
	Q:'$D(^SD(PNR_".01")) "1 Patient "_PNR_" nicht vorhanden"
	S N=0,P="" F  S P=$O(^TM(P)) Q:P=""  S T="" F  S T=$O(^TM(P,T)) Q:T=""  S M="" F  S M=$O(^TM(P,T,M)) Q:M=""  S R="" F  S R=$O(^TM(P,T,M,R)) Q:R=""  D
	. Q:$P($G(^TM(P,T,M,R,1)),";",3)'=TNR
	. S $P(^TM(P,T,M,R,1),";",3)=PNR,$P(^TM(P,T,M,R),";",10)=$H,N=N+1
	Q:'N "1 Keine Termine zu "_TNR
	K ^TNR(TNR)
	Q 0
