UTIL3	; Stand-in: appointment plan of a day, and the helpers of the appointment stand-ins (TM*, UTIL2 SETTMV*)
	; Appointments: ^TM(plan,yyyyMMdd,minute,nr)="plan;duration;reason;doc. abbr.;BHD;marker;;Schein;given $H;changed $H;UID;;;online status;collective"
	; ^TM(...,nr,1)="type;nr;TNR" with type TM booked, RS reserved, SP blocked, ON online; free slots (FT) are worked out
	; from the consulting hours ^TMPRM("TP",plan,"ZEIT",weekday 1-7)="from^to^step" (minutes) less holidays ("FREI") and
	; absences ("URLAUB",from)=to. Temporary patients: ^TNR(TNR)="Name,Vorname;birth date;;phone;;mobile;e-mail".
	Q
SETTMV4(U,TP,TTJ,TM,TF,RS,SP,ON)	; plan TP (or a collective) of day TTJ into ^K200(id): infos, then (time $H,plan,n)
	N ID,P,L,I,N,T,C S ID=$$GETID^UTIL2(),N=0 F I="TM","FT","RS","SP","ON" S C(I)=0
	D PLANS(TP,.L)
	S P="" F  S P=$O(L(P)) Q:P=""  D DAY(ID,P,TTJ,"",.N,.C,TM,TF,RS,SP,ON)
	S ^K200(ID)=TP_"^"_$$H(TTJ)_"^"_C("TM")_"^"_C("FT")_"^"_C("RS")_"^"_C("SP")_"^"_C("ON")
	Q ID
PLANS(TP,L)	; the single plans of TP: itself, the members of the collective TP, or all plans for the overview "*"
	N I I TP="*" S I="" F  S I=$O(^TMPRM("TP",I)) Q:I=""  S L(I)=""
	Q:TP="*"  I '$D(^TMPRM("SAM",TP)) S L(TP)="" Q
	S I="" F  S I=$O(^TMPRM("SAM",TP,"TP",I)) Q:I=""  S L(^TMPRM("SAM",TP,"TP",I))=""
	Q
DAY(ID,P,TTJ,W,N,C,TM,TF,RS,SP,ON)	; entries of plan P on TTJ whose TNR fits W ("" all, "T" temporary, else that number)
	N M,R,X,Y,T S M="" F  S M=$O(^TM(P,TTJ,M)) Q:M=""  S R="" F  S R=$O(^TM(P,TTJ,M,R)) Q:R=""  D
	. S X=^TM(P,TTJ,M,R),Y=$G(^TM(P,TTJ,M,R,1)),T=$P(Y,";")
	. I W'="" Q:$S(W="T":$E($P(Y,";",3))'="T",1:$P(Y,";",3)'=W)
	. S C(T)=$G(C(T))+1
	. I $S(T="TM":'$G(TM,1),T="RS":'$G(RS,1),T="SP":'$G(SP,1),T="ON":'$G(ON,1),1:0) Q
	. D PUT(ID,P,TTJ,M,.N,X,Y,$$PAT($P(Y,";",3)))
	Q:W'=""
	S M="" F  S M=$$FREE(P,TTJ,M) Q:M=""  S C("FT")=C("FT")+1 D:$G(TF,1) PUT(ID,P,TTJ,M,.N,P_";"_$P($$ZEIT(P,TTJ),"^",3),"FT;0;","")
	Q
PUT(ID,P,TTJ,M,N,X,Y,Z)	; one entry: key $H of day and time (seconds padded, so the order is the time order)
	N K S N=N+1,K=$$H(TTJ)_","_$E(100000+(M*60),2,6)
	S ^K200(ID,K,P,N)=X,^K200(ID,K,P,N,1)=Y,^K200(ID,K,P,N,2)=Z
	Q
FREE(P,TTJ,M)	; next free slot of plan P on TTJ after minute M ("" = from the start), "" when none is left
	N Z,S,B,E,F S Z=$$ZEIT(P,TTJ) Q:Z="" ""
	S S=+$P(Z,"^",3),B=+Z,E=+$P(Z,"^",2) S:S<1 S=15
	S M=$S(M="":B,1:M+S),F=""
	F  Q:M+S>E  S:'$$BUSY(P,TTJ,M,M+S) F=M Q:F'=""  S M=M+S
	Q F
BUSY(P,TTJ,A,E)	; 1 when an entry of plan P on TTJ overlaps the minutes A to E
	N M,R,B S B=0,M="" F  S M=$O(^TM(P,TTJ,M)) Q:M=""!(M'<E)!B  S R="" F  S R=$O(^TM(P,TTJ,M,R)) Q:R=""  I M+$P(^TM(P,TTJ,M,R),";",2)>A S B=1
	Q B
ZEIT(P,TTJ)	; consulting hours "from^to^step" of plan P on TTJ, "" when closed (no hours, holiday or absence)
	Q:$$CLOSED(P,TTJ)'="0^^" ""
	Q $G(^TMPRM("TP",P,"ZEIT",$$WT(TTJ)))
CLOSED(P,TTJ)	; 0^^ open, 1^^ no hours that weekday, 2^text^ holiday, 3^from^to absence (dd.mm.yyyy)
	N V I $D(^TMPRM("TP",P,"FREI",TTJ)) Q "2^"_^TMPRM("TP",P,"FREI",TTJ)_"^"
	S V=$O(^TMPRM("TP",P,"URLAUB",TTJ+1),-1) I V'="",^TMPRM("TP",P,"URLAUB",V)'<TTJ Q "3^"_$$DMY(V)_"^"_$$DMY(^TMPRM("TP",P,"URLAUB",V))
	Q:'$D(^TMPRM("TP",P,"ZEIT",$$WT(TTJ))) "1^^"
	Q "0^^"
PAT(TNR)	; "Name;birth date;;phone;;mobile;e-mail" of a temporary (T...) or registered patient
	Q:TNR="" ""
	Q:$E(TNR)="T" $G(^TNR(TNR))
	N N S N=$G(^SD(TNR_".01"))
	Q $P(N,"$&")_", "_$P(N,"$&",2)_";"_$S($G(^SD(TNR_".02")):$ZD(^SD(TNR_".02"),"DD.MM.YEAR"),1:"")_";;"_$G(^SD(TNR_".05"))_";;"_$G(^SD(TNR_".07"))_";"_$G(^SD(TNR_".09"))
H(T)	; $H day of yyyyMMdd
	N Y,M S Y=$E(T,1,4),M=+$E(T,5,6) S:M<3 Y=Y-1,M=M+12
	Q 365*Y+(Y\4)-(Y\100)+(Y\400)+((153*(M-3)+2)\5)+$E(T,7,8)-672352
WT(T)	; weekday of yyyyMMdd, 1 Monday ... 7 Sunday
	Q $$H(T)+3#7+1
DMY(T)	Q $E(T,7,8)_"."_$E(T,5,6)_"."_$E(T,1,4)
