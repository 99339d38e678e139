LS	; Stand-in: Leistungs-, Fall- und Zeitprofil-Statistik. Berechnet aus den abgerechneten
	; Leistungen ^LSDAT($H,n)="GO^AKZ^BS^Ziffer^PNR^Scheinart^Status^Anzahl" und den Stornos
	; ^LSSTORNO($H,n)="BS^AKZ^Betrag"; Ziffern in ^GO(go,ziffer): 1 Text, "P" Punkte, "E" Euro, "ZEIT" Minuten.
	; Erstellte Statistiken: ^LS("@",tp,periode), Zeitprofile ^LS("@","Q","Qjjq"), Fälle ^FSNEU("@",tp,periode).
	Q
GETPRM(T)	; "KEY:WERT" je Zeile aus ^PRM(T,k) und ^PRM(T,k1,k2) ("k1,k2:WERT")
	N K,K2,R S R="",K="" F  S K=$O(^PRM(T,K)) Q:K=""  D
	. I $D(^PRM(T,K))#2 S R=R_K_":"_^PRM(T,K)_$C(10)
	. S K2="" F  S K2=$O(^PRM(T,K,K2)) Q:K2=""  I $D(^PRM(T,K,K2))#2 S R=R_K_","_K2_":"_^PRM(T,K,K2)_$C(10)
	Q R
H(X)	Q $$CDN^%H($E(X,5,6)_"/"_$E(X,7,8)_"/"_$E(X,1,4))
RANGE(TP,D,V,B)	; erster und letzter Tag ($H) der Periode; 0 bei unbekannter Periode
	N Y,Q
	I TP="T" S (V,B)=$$H(D) Q 1
	I TP="M" S V=$$H(D_"01"),B=$$H($S($E(D,5,6)=12:$E(D,1,4)+1_"0101",1:$E(D,1,4)_$TR($J($E(D,5,6)+1,2)," ","0")_"01"))-1 Q 1
	I TP="Q" S:$E(D)="Q" Y="20"_$E(D,2,3),Q=$E(D,4) S:$E(D)'="Q" Y=$E(D,1,4),Q=$E(D,5) D  Q 1
	. S V=$$H(Y_$TR($J(Q-1*3+1,2)," ","0")_"01"),B=$$H($S(Q=4:Y+1_"0101",1:Y_$TR($J(Q*3+1,2)," ","0")_"01"))-1
	I TP="J" S V=$$H(D_"0101"),B=$$H(D+1_"0101")-1 Q 1
	I TP="Z",D["-" S V=$$H($P($P(D,"-"),".",3)_$P($P(D,"-"),".",2)_$P($P(D,"-"),".")),B=$$H($P($P(D,"-",2),".",3)_$P($P(D,"-",2),".",2)_$P($P(D,"-",2),".")) Q 1
	I TP="Z" S V=$$H($E(D,1,8)),B=$$H($E(D,9,16)) Q 1
	Q 0
STAMP(S)	Q $ZD($H,"DD.MM.YEAR")_$G(S,"-")_$ZD($H,"24:60")
ZPKEY(D)	Q "Q"_$E(D,3,4)_$E(D,5)
CREATE(TP,D)	; "11" wenn die Periode Leistungen hat, sonst "0"
	N V,B,H,N,X,GO,AKZ,BS,ZI,PNR,ANZ,K,ZP
	Q:'$$RANGE(TP,D,.V,.B) "0"
	S ZP=$S(TP="Q":$$ZPKEY(D),1:"")
	K ^LS("@",TP,D),^FSNEU("@",TP,D) K:ZP'="" ^LS("@","Q",ZP) S K=0
	F H=V:1:B S N="" F  S N=$O(^LSDAT(H,N)) Q:N=""  S X=^(N),K=1 D
	. S GO=$P(X,"^"),AKZ=$P(X,"^",2),BS=$P(X,"^",3),ZI=$P(X,"^",4),PNR=$P(X,"^",5),ANZ=$P(X,"^",8)
	. S ^LS("@",TP,D,"Z",GO,AKZ,BS,ZI)=$G(^LS("@",TP,D,"Z",GO,AKZ,BS,ZI))+ANZ,^LS("@",TP,D,"ZP",GO,AKZ,BS,ZI,PNR)=""
	. S ^LS("@",TP,D,"F",GO,PNR)="",^LS("@",TP,D,"FA",GO,AKZ,PNR)="",^LS("@",TP,D,"FB",GO,BS,PNR)=""
	. S ^FSNEU("@",TP,D,GO,$P(X,"^",6),$P(X,"^",7),PNR)=""
	. I ZP'="" S ^LS("@","Q",ZP,"T",AKZ,H,ZI)=$G(^LS("@","Q",ZP,"T",AKZ,H,ZI))+ANZ
	F H=V:1:B S N="" F  S N=$O(^LSSTORNO(H,N)) Q:N=""  S X=^(N),K=1 D
	. S ^LS("@",TP,D,"SB",$P(X,"^"))=$G(^LS("@",TP,D,"SB",$P(X,"^")))+$P(X,"^",3)
	. S ^LS("@",TP,D,"SA",$P(X,"^",2))=$G(^LS("@",TP,D,"SA",$P(X,"^",2)))+$P(X,"^",3)
	Q:'K "0"
	S (^LS("@",TP,D),^FSNEU("@",TP,D))=$$STAMP() S:ZP'="" ^LS("@","Q",ZP)=^LS("@",TP,D)
	Q "11"
GETSTATS(W,T)	; "periode$?erstellt" je Zeile
	N G,K,R,TP S TP=$E(T),R="",K=""
	S G=$S(W="Fall-Statistik":$NA(^FSNEU("@",TP)),W="Heilmittel-Verordnungsstatistik":$NA(^HMVSTAT(TP)),1:$NA(^LS("@",TP)))
	F  S K=$O(@G@(K)) Q:K=""  I $D(@G@(K))#2,$S(W="Zeitprofile":$E(K)="Q",G["^LS":$E(K)'="Q",1:1) S R=R_K_"$?"_@G@(K)_$C(10)
	Q R
FAELLE(S)	N P,C S P="",C=0 F  S P=$O(@S@(P)) Q:P=""  S C=C+1
	Q C
GETDATA(TP,D)	; 16 Zeilen, je eine Spalte "Kopf$?Wert1$?Wert2..."; Zeile 8 wird nicht gelesen
	N L,I,R,GO,AKZ,BS,ZI,ANZ,P,E,F
	Q:'$D(^LS("@",TP,D,"Z")) ""
	F I=0:1:15 S L(I)=$P("GO^FAELLE^ZIFFER^PPZ^EPZ^AKZ^ARZT^BS^-^ANZAHL^INFAELLEN^TEXT^RLV^FACHGRUPPE^PUNKTE^EURO","^",I+1)
	S R=$NA(^LS("@",TP,D,"Z")),GO="" F  S GO=$O(@R@(GO)) Q:GO=""  S F=$$FAELLE($NA(^LS("@",TP,D,"F",GO))),AKZ="" F  S AKZ=$O(@R@(GO,AKZ)) Q:AKZ=""  S BS="" F  S BS=$O(@R@(GO,AKZ,BS)) Q:BS=""  S ZI="" F  S ZI=$O(@R@(GO,AKZ,BS,ZI)) Q:ZI=""  D
	. S ANZ=@R@(GO,AKZ,BS,ZI),P=+$G(^GO(GO,ZI,"P")),E=+$G(^GO(GO,ZI,"E"))
	. D ADD(GO,F,ZI,P,E,AKZ,$G(^PRM("AZ",AKZ,"NAME"),AKZ),BS,"-",ANZ,$$FAELLE($NA(^LS("@",TP,D,"ZP",GO,AKZ,BS,ZI))),$G(^GO(GO,ZI,1),"-"),$G(^GO(GO,ZI,"RLV"),"-"),$G(^GO(GO,ZI,"FG"),"-"),ANZ*P,ANZ*E)
	S R=L(0) F I=1:1:15 S R=R_$C(10)_L(I)
	Q R
ADD(V0,V1,V2,V3,V4,V5,V6,V7,V8,V9,V10,V11,V12,V13,V14,V15)	N I F I=0:1:15 S L(I)=L(I)_"$?"_@("V"_I)
	Q
getAnzahlFallProAKZ(TP,D)	Q $$FALL("FA",TP,D)
getAnzahlFallProBS(TP,D)	Q $$FALL("FB",TP,D)
FALL(S,TP,D)	; "GO,AKZ:Fälle" bzw. "GO,BS:Fälle" je Zeile
	N GO,K,R S R="",GO="" F  S GO=$O(^LS("@",TP,D,S,GO)) Q:GO=""  S K="" F  S K=$O(^LS("@",TP,D,S,GO,K)) Q:K=""  S R=R_GO_","_K_":"_$$FAELLE($NA(^LS("@",TP,D,S,GO,K)))_$C(10)
	Q R
getStornoProBS(TP,D)	Q $$STORNO("SB",TP,D)
getStornoProAKZ(TP,D)	Q $$STORNO("SA",TP,D)
STORNO(S,TP,D)	; "Schlüssel US Betrag" getrennt durch RS; bei Betriebsstätten die BSNR
	N K,R S R="",K="" F  S K=$O(^LS("@",TP,D,S,K)) Q:K=""  S R=R_$S(R="":"",1:$C(30))_$S(S="SB":$G(^KVDTPRM("BSNR",K),K),1:K)_$C(31)_^LS("@",TP,D,S,K)
	Q R
GETFS(TP,D)	; je Gebührenordnung eine Zeile: GO TAB Scheinart$?Status$?Fälle TAB ...
	N GO,SA,ST,R,Z S R="",GO="" F  S GO=$O(^FSNEU("@",TP,D,GO)) Q:GO=""  S Z=GO,SA="" D  S R=R_Z_$C(10)
	. F  S SA=$O(^FSNEU("@",TP,D,GO,SA)) Q:SA=""  S ST="" F  S ST=$O(^FSNEU("@",TP,D,GO,SA,ST)) Q:ST=""  S Z=Z_$C(9)_SA_"$?"_ST_"$?"_$$FAELLE($NA(^FSNEU("@",TP,D,GO,SA,ST)))
	Q R
GetZeitprofileStat(D)	; AKZ$?Tag$?Minuten des Tages$?Ziffer$?Anzahl^Minuten^Aufschlag$?Füllgrad Quartal$?Füllgrad Tag (%)
	N AKZ,H,ZI,R,T,Q,MZ,MQ,A
	S R="",A=$G(^PRM("SLNEU","ZEITPROF","ANZARZT"),1)
	S MZ=$$MZTA^SLNEU5("@",D,+$G(^PRM("SLNEU","ZEITPROF","MZTA")),A,""),MQ=$$MZQA^SLNEU5("@",D,+$G(^PRM("SLNEU","ZEITPROF","MZQA")),A,"")
	S AKZ="" F  S AKZ=$O(^LS("@","Q",D,"T",AKZ)) Q:AKZ=""  D ZPAKZ
	Q R
ZPAKZ	S Q=0,H="" F  S H=$O(^LS("@","Q",D,"T",AKZ,H)) Q:H=""  S Q=Q+$$TAG(D,AKZ,H)
	S H="" F  S H=$O(^LS("@","Q",D,"T",AKZ,H)) Q:H=""  S T=$$TAG(D,AKZ,H),ZI="" F  S ZI=$O(^LS("@","Q",D,"T",AKZ,H,ZI)) Q:ZI=""  D
	. S R=R_AKZ_"$?"_$ZD(H,"DD.MM.YEAR")_"$?"_T_"$?"_ZI_"$?"_^LS("@","Q",D,"T",AKZ,H,ZI)_"^"_+$G(^GO("EBM",ZI,"ZEIT"))_"^0$?"_$J(Q/MQ*100,0,2)_"$?"_$J(T/MZ*100,0,2)_$C(10)
	Q
TAG(D,AKZ,H)	N ZI,T S T=0,ZI="" F  S ZI=$O(^LS("@","Q",D,"T",AKZ,H,ZI)) Q:ZI=""  S T=T+(^LS("@","Q",D,"T",AKZ,H,ZI)*$G(^GO("EBM",ZI,"ZEIT")))
	Q T
