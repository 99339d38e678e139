TIVER05	; Stand-in: addresses of the TI client (TI-Dienst) and the Konnektor, from ^PRM("TI",...)
	Q
GETSERVERIP(EIO)	Q $G(^PRM("TI","TICLIENT","IP"),"127.0.0.1")
GETSERVERPORT()	Q $G(^PRM("TI","TICLIENT","PORT"))
getKonnektorIP(EIO)	Q $G(^PRM("TI","KONNEKTOR","IP1"))
getDataProfiles()	; NFDM data profiles: ID and 12 values each, $C(31) between values, $C(30) between profiles
	N I,R S R="",I="" F  S I=$O(^NFDMDATA("PROFILE",I)) Q:I=""  S R=R_$S(R="":"",1:$C(30))_^NFDMDATA("PROFILE",I)
	Q R
getDataProfile(ID)	Q $G(^NFDMDATA("PROFILE",ID))
setDataProfile(D)	; stores one profile; the ID -1 (new) gets the next number; returns the ID
	N ID S ID=$P(D,$C(31),1) S:(ID="")!(ID<0) ID=$I(^NFDMDATA("PROFILE")) S $P(D,$C(31),1)=ID
	S ^NFDMDATA("PROFILE",ID)=D
	Q ID
deleteDataProfile(ID)	K ^NFDMDATA("PROFILE",ID)
	Q
getKonnektorIpForId(KID)	; the address of Konnektor KID (^PRM("TI","KONNEKTOR","ID",KID,"IP"), else the first Konnektor)
	Q $G(^PRM("TI","KONNEKTOR","ID",KID,"IP"),$G(^PRM("TI","KONNEKTOR","IP1")))
GETDATA(P)	Q $$RDATA($NA(^NFDMDATA("NFDM","NFD")),P)
STOREDATA(P,D,T,X,I)	D RSTORE($NA(^NFDMDATA("NFDM","NFD")),P,D,T,X,I) Q
SETSTATE(P,D,T,S)	D RSTATE($NA(^NFDMDATA("NFDM","NFD")),P,D,T,S) Q
setValidity(P,D,T,V)	D RVALID($NA(^NFDMDATA("NFDM","NFD")),P,D,T,V) Q
ADDHIST(P,D,T,E)	D RHIST($NA(^NFDMDATA("NFDM","NFD")),P,D,T,E) Q
GETHISTS(P,D,T)	Q $$RHISTS($NA(^NFDMDATA("NFDM","NFD")),P,D,T)
GETHISTC(P,D,T,I)	Q $$RHISTC($NA(^NFDMDATA("NFDM","NFD")),P,D,T,I)
GETLIM(P,D,T)	Q $$RLIM($NA(^NFDMDATA("NFDM","NFD")),P,D,T)
GETB64(P,D,T,I)	Q $$RB64($NA(^NFDMDATA("NFDM","NFD")),P,D,T,I)
DELETE(P,D,T)	Q $$RDEL($NA(^NFDMDATA("NFDM","NFD")),P,D,T)
updateHistoryAndRecords(P,D1,T1,D2,T2)	D RMOVE($NA(^NFDMDATA("NFDM","NFD")),P,D1,T1,D2,T2) Q
RDATA(G,P)	; the records of patient P, newest first, "^" between them: date$&time$&state$&last action$&created$&valid
	N R,D,T,H,C S R="",D=""
	F  S D=$O(@G@(P,D),-1) Q:D=""  S T="" F  S T=$O(@G@(P,D,T),-1) Q:T=""  D
	. S H=$G(@G@(P,D,T,"history",+$O(@G@(P,D,T,"history",""),-1))),C=$G(@G@(P,D,T,"history",+$O(@G@(P,D,T,"history",""))))
	. S R=R_$S(R="":"",1:"^")_D_"$&"_T_"$&"_$G(@G@(P,D,T,"state"),0)_"$&"_$P(H,"^")_"$&"_$P(C,"^")_" am "_$$DE($P(C,"^",2))_" um "_$P(C,"^",3)_"$&"_$G(@G@(P,D,T,"isValid"),-1)
	Q R
DE(D)	Q $P(D,"-",3)_"."_$P(D,"-",2)_"."_$P(D,"-")
RSTORE(G,P,D,T,X,I)	K:I=1 @G@(P,D,T,"BASE64") S @G@(P,D,T,"BASE64",I)=X Q
RSTATE(G,P,D,T,S)	S @G@(P,D,T,"state")=S Q
RVALID(G,P,D,T,V)	S @G@(P,D,T,"isValid")=V Q
RHIST(G,P,D,T,E)	; appends "action^date^time" (now, when E is only the action)
	N N S N=$O(@G@(P,D,T,"history",""),-1)+1
	S @G@(P,D,T,"history",N)=$S(E["^":E,1:E_"^"_$ZD($H,"YEAR-MM-DD")_"^"_$ZD($H,"24:60:SS"))
	Q
RHISTS(G,P,D,T)	Q +$O(@G@(P,D,T,"history",""),-1)
RHISTC(G,P,D,T,I)	Q $G(@G@(P,D,T,"history",I))
RLIM(G,P,D,T)	Q +$O(@G@(P,D,T,"BASE64",""),-1)
RB64(G,P,D,T,I)	Q $G(@G@(P,D,T,"BASE64",I))
RDEL(G,P,D,T)	Q:'$D(@G@(P,D,T)) 0  K @G@(P,D,T) Q 1
RMOVE(G,P,D1,T1,D2,T2)	; the record gets the keys of its last change
	Q:(D1=D2)&(T1=T2)  Q:'$D(@G@(P,D1,T1))
	K @G@(P,D2,T2) M @G@(P,D2,T2)=@G@(P,D1,T1) K @G@(P,D1,T1) Q
getDiagnosesOf(P)	; the patient's diagnoses: date$&type$&remark$&ICD code (with certainty/side letters), "##" between them
	N I,R S I="",R="" F  S I=$O(^NFDMDATA("DIAG",P,I)) Q:I=""  S R=R_$S(R="":"",1:"##")_^(I)
	Q R
getMedicationOf(P)	Q $$MEDIS^NFDM(P,"FALLAKTE")
getMedicationInfo(PZN)	; name, agents (amount $C(29) name), dosage form of the medication with this PZN, $C(30) after each
	Q:'$D(^NFDMDATA("PZN",PZN)) ""  Q $G(^NFDMDATA("PZN",PZN,"name"))_$C(30)_$P(^NFDMDATA("PZN",PZN),$C(30),1,2)_$C(30)
