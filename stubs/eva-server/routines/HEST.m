HEST	; Stand-in: Heilmittel-Verordnungsstatistik aus den Verordnungen ^HMVDAT($H,n)=
	; "PNR^Diagnosegruppe^Blanko^ICD1^ICD2^Bereich^Menge^Preis^Hausbesuch^Therapiebericht^BVB/LHM^HM1^HM2^HM3^HMerg";
	; erstellt in ^HMVSTAT(tp,periode)=Erstellzeit, ^HMVSTAT(tp,periode,n)=Zeile
	Q
CreateHmvStat(TP,D)	; "11" wenn die Periode Verordnungen hat, sonst "0"
	N V,B,H,N,X,I,K
	Q:'$$RANGE^LS(TP,D,.V,.B) "0"
	K ^HMVSTAT(TP,D) S K=0
	F H=V:1:B S N="" F  S N=$O(^HMVDAT(H,N)) Q:N=""  S X=^(N),K=K+1 D
	. S ^HMVSTAT(TP,D,K)=$P(X,"^")_"$?"_$ZD(H,"DD.MM.YEAR") F I=2:1:15 S ^HMVSTAT(TP,D,K)=^HMVSTAT(TP,D,K)_"$?"_$P(X,"^",I)
	. S ^HMVSTAT(TP,D,K)=^HMVSTAT(TP,D,K)_"$?"_H_","_N
	Q:'K "0"
	S ^HMVSTAT(TP,D)=$$STAMP^LS(" - ")
	Q "11"
GetHmvDaten(TP,D)	; je Verordnung eine Zeile: PNR$?Datum$?DG$?Blanko$?ICD1$?ICD2$?Bereich$?Menge$?Preis$?HB$?TB$?BVB$?HM1$?HM2$?HM3$?HMerg$?Index
	N K,R S R="",K="" F  S K=$O(^HMVSTAT(TP,D,K)) Q:K=""  S R=R_$S(R="":"",1:$C(10))_^(K)
	Q R
