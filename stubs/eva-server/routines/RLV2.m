RLV2	; Stand-in: Scheine of a patient and the parameters of the Radiologie-Leistung
	Q
getScheine(P)	; Scheine of this quarter ^SD(P.36,yyyyq)="KR,UW": "nr$?type$?referring doctor$?insurance$?q/yyyy" joined by ";"
	; (an Überweisung "UW" comes from the family doctor ^UA(^SD(P.151))), then the (empty) private and BG sections, each "$SPLIT? "
	N Q,X,I,R,U S Q=$ZD($H,"YEAR")_($ZD($H,"MM")-1\3+1),X=$G(^SD(P_".36",Q)),R="",U=$G(^UA(+$G(^SD(P_".151"))))
	S:U'="" U=$$TRIM($P(U,"$&",3)_" "_$P(U,"$&",2)_" "_$P(U,"$&"))
	F I=1:1:$L(X,",") I $P(X,",",I)'="" S R=R_$S(R="":"",1:";")_I_"$?"_$P(X,",",I)_"$?"_$S($P(X,",",I)="UW":U,1:"")_"$?"_$G(^SD(P_".11"))_"$?"_$E(Q,5)_"/"_$E(Q,1,4)
	Q R_"$SPLIT? $SPLIT? "
	; --- services of a patient: ^RL(P,$H day,index,field)=value; "TYP" is RL (predefined) or KRL (billed)
KV(R)	; the fields of @R as "key$?value$SPLIT?..." (the password left out)
	N K,S S K="",S="" F  S K=$O(@R@(K)) Q:K=""  I K'="PASS",$D(@R@(K))#2 S S=S_$S(S="":"",1:"$SPLIT?")_K_"$?"_@R@(K)
	Q S
SKV(R,S)	; stores "key$?value$SPLIT?..." into @R@(key)
	N I,P F I=1:1:$L(S,"$SPLIT?") S P=$P(S,"$SPLIT?",I) S:$P(P,"$?")'="" @R@($P(P,"$?"))=$P(P,"$?",2,99)
	Q
LST(R,F,T,X)	; the subscripts of @R joined by T, each as "key;"_field F (or the value when F=""); X="1" lists the bare keys
	N K,S S K="",S="" F  S K=$O(@R@(K)) Q:K=""  I $TR(K," ")'="" S S=S_$S(S="":"",1:T)_$$TRIM(K)_$S($G(X):"",F="":";"_$G(@R@(K)),1:";"_$G(@R@(K,F)))
	Q S
TRIM(K)	Q $S($E(K)=" ":$E(K,2,$L(K)),1:K)
D(T)	; "dd.mm.yyyy" -> $H day
	Q $$FUNC^%DATE($P(T,".",2)_"/"_$P(T,".")_"/"_$P(T,".",3))
GetAbteilungen()	Q $$LST($NA(^RLPRM("A")),"BEZ","$?")
GetAbteilungPRM(A)	Q $$KV($NA(^RLPRM("A",A)))
SpeichereAbteilungPRM(A,S)	D SKV($NA(^RLPRM("A",A)),S) Q
GetAerzte()	Q $$LST($NA(^RLPRM("ARZT")),"BEZ","$?")
GetArztPRM(A)	Q $$KV($NA(^RLPRM("ARZT",A)))
SpeichereArztPRM(A,S)	D SKV($NA(^RLPRM("ARZT",A)),S) Q
GetAlleAKZ()	Q $$LST($NA(^RLPRM("AKZ")),"","$?")
getAkzByDK(DK)	; the Arztkennzeichen of a doctor with this documentation code
	N K S K="" F  S K=$O(^RLPRM("ARZT",K)) Q:K=""  Q:$G(^RLPRM("ARZT",K,"DK"))=DK
	Q $S(K="":"",1:$G(^RLPRM("ARZT",K,"AKZ")))
getDKs()	Q $$LST($NA(^KZ("DIKTAT")),"","$?")
GetMTAs()	N K,S S K="",S="" F  S K=$O(^RLPRM("MTA",K)) Q:K=""  S S=S_$S(S="":"",1:"$?")_K_";"_^RLPRM("MTA",K)_";"_$G(^RLPRM("MTA",K,"DK"))
	Q S
getMTRAbyDK(DK)	N K S K="" F  S K=$O(^RLPRM("MTA",K)) Q:K=""  Q:$G(^RLPRM("MTA",K,"DK"))=DK
	Q K
GetGeraete()	N K,S S K="",S="" F  S K=$O(^RLPRM("GER",K)) Q:K=""  S S=S_$S(S="":"",1:"$?")_K_";"_$G(^RLPRM("GER",K))_";"_$G(^RLPRM("GER",K,"BS"))_";"_$G(^RLPRM("GER",K,"DICOMMOD"))
	Q S
speichereGeraet(K,N,BS,MOD)	S ^RLPRM("GER",K)=N,^RLPRM("GER",K,"BS")=BS,^RLPRM("GER",K,"DICOMMOD")=MOD Q
getDICOMMod()	Q $$LST($NA(^RLPRM("DICOMMOD")),"","$?",1)
getAllAp()	Q $$LST($NA(^PRM("DEVVT")),"NAME","$?")
getArbeitsplatzPRM(AP)	; workplace parameters ^RLPRM("BSPRM",key,workplace)
	N K,S S K="",S="" F  S K=$O(^RLPRM("BSPRM",K)) Q:K=""  I $D(^RLPRM("BSPRM",K,AP))#2 S S=S_$S(S="":"",1:"$SPLIT?")_K_"$?"_^RLPRM("BSPRM",K,AP)
	Q S
speichereArbeitsplatzPRM(AP,S)	N I,P F I=1:1:$L(S,"$SPLIT?") S P=$P(S,"$SPLIT?",I) S:$P(P,"$?")'="" ^RLPRM("BSPRM",$P(P,"$?"),AP)=$P(P,"$?",2)
	Q
getAllTg()	Q $$LST($NA(^PRM("TG")),"","$?",1)
getAlleKalender()	Q $$LST($NA(^TMPRM("TP")),"","$?",1)
getAlleWZ()	N K,S S K="",S="" F  S K=$O(^TMPRM("WZ",K)) Q:K=""  S S=S_$S(S="":"",1:"$?")_$P(^TMPRM("WZ",K),"^")
	Q S
GetGruppen(A)	; groups ^RLPRM("L"," "_code)="name$&department$&localisation$&extern" of a department (or "ALLE")
	N K,S S K="",S="" F  S K=$O(^RLPRM("L",K)) Q:K=""  I A="ALLE"!($P(^RLPRM("L",K),"$&",2)=A) S S=S_$S(S="":"",1:"$?")_$$TRIM(K)_";"_$P(^RLPRM("L",K),"$&")
	Q S
loescheGruppePRM(G)	K ^RLPRM("L"," "_G) Q
kopiereGruppe(G,N)	M ^RLPRM("L"," "_N)=^RLPRM("L"," "_G) Q
GetLeistungen(G)	N K,S S K="",S="" F  S K=$O(^RLPRM("L"," "_G,K)) Q:K=""  S S=S_$S(S="":"",1:"$LEISTUNGSPLIT?")_K_"$?"_$G(^RLPRM("L"," "_G,K,"BEZ"))
	Q S
GetLeistungPRM(G,L)	Q $$KV($NA(^RLPRM("L"," "_G,L)))
SpeichereLeistungPRM(G,L,S)	D SKV($NA(^RLPRM("L"," "_G,L)),S) Q
loescheLeistungPRM(G,L)	K ^RLPRM("L"," "_G,L) Q
kopiereLeistung(G,L,N)	M ^RLPRM("L"," "_G,N)=^RLPRM("L"," "_G,L) Q
GetGOS()	Q $$LST($NA(^RLPRM("GO")),"","$?",1)
GetQCZiffern(QC)	Q $$KV($NA(^RLPRM("QC",QC)))
SpeichereQCCode(L,S)	D SKV($NA(^RLPRM("QC",L)),S) Q
GetMedikamente()	N K,F,S S K="",S="" F  S K=$O(^RLPRM("M",K)) Q:K=""  D
	. S S=S_$S(S="":"",1:"$MEDSPLIT?")_$$TRIM(K),F="" F  S F=$O(^RLPRM("M",K,F)) Q:F=""  S S=S_"$?"_F_";"_^RLPRM("M",K,F)
	Q S
SpeichereMedikamentenPRM(K,S)	D SKV($NA(^RLPRM("M"," "_K)),S) Q
GetZusatzleistungen()	N K,F,S S K="",S="" F  S K=$O(^RLPRM("ZL",K)) Q:K=""  D
	. S S=S_$S(S="":"",1:"$SPLIT?")_K,F="" F  S F=$O(^RLPRM("ZL",K,F)) Q:F=""  S S=S_"$?"_F_";"_^RLPRM("ZL",K,F)
	Q S
SpeichereZLPRM(K,S)	D SKV($NA(^RLPRM("ZL",K)),S) Q
GetLaborUntersuchungen()	Q $$LST($NA(^RLPRM("LABU")),"","$SPLIT?",1)
GetAllgemeinePRM()	Q $$KV($NA(^RLPRM("ALLG")))
SpeichereAllgemeinePRM(S)	D SKV($NA(^RLPRM("ALLG")),S) Q
LeistungVordefinieren(P,SCH,ABT,G,L,LOK,ARZT,GER,EIO,DAT,I)	; predefines a service: new index of that day, next RNR of the department
	N D,R S D=$$D(DAT) S:I="" I=$O(^RL(P,D,""),-1)+1
	S R=$G(^RLPRM("A",ABT,"NUM"))+1,^RLPRM("A",ABT,"NUM")=R
	S ^RL(P,D,I,"TYP")="RL",^("SCHN")=SCH,^("ABT")=ABT,^("GRU")=G,^("L")=L,^("LOKA")=LOK,^("ARZT")=ARZT,^("PLATZ")=GER,^("BS")=EIO,^("RNR")=R,^("EKD")=$G(EKD)
	Q
MOVE(P,D,I,ND)	; moves a service to another day; returns its new index
	Q:D=ND I  N NI S NI=$O(^RL(P,ND,""),-1)+1 M ^RL(P,ND,NI)=^RL(P,D,I) K ^RL(P,D,I)
	Q NI
LeistungSpeichern(P,DAT,NDAT,I,ZEIT,G,L,LOK,GER,M1,M2,A1,A2,MED,SG,BEM,CB,MR,UNT)	; the performed service of a predefined entry
	S I=$$MOVE(P,$$D(DAT),I,$$D(NDAT)) S ^RL(P,$$D(NDAT),I,"ZEIT")=ZEIT
	D FELD(P,$$D(NDAT),I) Q
korrigierteLeistungSpeichern(P,DAT,I,G,L,LOK,GER,M1,M2,A1,A2,MED,SG,BEM,CB,MR,UNT)	; correction of a billed service
	D FELD(P,$$D(DAT),I) Q
FELD(P,D,I)	N X,K,J S X=$NA(^RL(P,D,I))
	S @X@("GRU")=G,@X@("L")=L,@X@("LOKA")=LOK,@X@("PLATZ")=GER,@X@("MTRA1")=M1,@X@("MTRA2")=M2,@X@("ARZT")=A1,@X@("ARZT2")=A2,@X@("MED")=MED,@X@("SGRAD")=SG,@X@("BEM")=BEM,@X@("EKD")=$G(EKD)
	F J=1:1:$L(CB,"$&") S K=$P(CB,"$&",J) S:$P(K,";")'="" @X@($P(K,";"))=$S($P(K,";",2)="J":"X",1:"")
	F J=1:1:$L(MR,"$&") S K=$P(MR,"$&",J) S:$P(K,";")'="" @X@($P(K,";"))=$P(K,";",2)
	S K="UNTER" F  S K=$O(@X@(K)) Q:$E(K,1,5)'="UNTER"  K @X@(K)
	I UNT'="" F J=1:1:$L(UNT,"$&") S @X@("UNTER"_J)=$P(UNT,"$&",J)
	Q
LeistungLoeschen(P,DAT,I)	K ^RL(P,$$D(DAT),I) Q
GetRLData(TYP,P,DAT,I)	Q $$KV($NA(^RL(P,$$D(DAT),I)))
setWFLOWAnf(P,DAT,I)	S:I'="" ^RL(P,$$D(DAT),I,"WFLOWANF")=$H Q
modalitaetZuweisen(P,DAT,I,GER)	S ^RL(P,$$D(DAT),I,"RAGesendet",GER)=1 Q
QU(D)	Q $ZD(D,"YEAR")_($ZD(D,"MM")-1\3+1)
getRLPatientIds(TYP,Q,AB)	; patients with services of this type (in quarter Q, "" = all) after AB, "$&"-joined
	Q $$IDS(TYP,Q,$G(AB))
IDS(TYP,Q,AB)	N P,S S P=AB,S="" F  S P=$O(^RL(P)) Q:P=""  I $$ROWS(TYP,P,Q)'="" S S=S_$S(S="":"",1:"$&")_P
	Q S
getDataOfPatient(TYP,P,Q)	Q $$ROWS(TYP,P,$G(Q))
ROWS(TYP,P,Q)	; "pnr$?name$?workplace$?department$?RNR$?date$?Schein$?doctor$?group (name)$?service (name)$?index$RLVSPLIT?" per row
	N D,I,S,X,G S D="",S="" F  S D=$O(^RL(P,D)) Q:D=""  S I="" F  S I=$O(^RL(P,D,I)) Q:I=""  S X=$NA(^RL(P,D,I)) I $G(@X@("TYP"))=TYP,Q=""!($$QU(D)=Q) D
	. S G=$G(@X@("GRU"))
	. S S=S_P_"$?"_$P($G(^SD(P_".01")),"$&")_", "_$P($G(^SD(P_".01")),"$&",2)_"$?"_$G(@X@("BS"))_"$?"_$G(@X@("ABT"))_"$?"_$G(@X@("RNR"))_"$?"_$ZD(D,"DD.MM.YEAR")_"$?"_$G(@X@("SCHN"))_"$?"_$G(@X@("ARZT"))
	. S S=S_"$?"_G_" ("_$P($G(^RLPRM("L"," "_G)),"$&")_")$?"_$G(@X@("L"))_" ("_$G(^RLPRM("L"," "_G,$G(@X@("L")),"BEZ"))_")$?"_I_"$RLVSPLIT?"
	Q S
