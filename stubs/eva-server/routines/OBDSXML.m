OBDSXML	; Stand-in: export of cancer-registry reports as oBDS XML files into the server's evaext area
	; (paths "/evaext/..." are the client's view of the folder evaext in the server's data folder)
	Q
createBaseDir()	; makes /evaext/OBDS/<yyyymmdd> and puts the schema (oBDS_v3.0.5.xsd, shipped beside the
	; routines) into /evaext/PROG/OBDS/xsd; returns the folder
	N D S D="/evaext/OBDS/"_$ZD($H,"YEARMMDD")
	ZSYSTEM "mkdir -p '"_$$REAL(D)_"' '"_$$REAL("/evaext/PROG/OBDS/xsd")_"' >/dev/null 2>&1"
	ZSYSTEM "cp -n routines/oBDS_v3.0.5.xsd '"_$$REAL("/evaext/PROG/OBDS/xsd")_"/' >/dev/null 2>&1"
	Q D
REAL(P)	Q $ZDIRECTORY_"evaext"_$E(P,8,$L(P))
XML(K,P)	; one file per sender for the reports in ^K200(K,sender,patient,report ID); returns the file
	; names joined by "##", or a message "... konnte nicht angelegt werden"
	N A,F,R,E S A="",R="",E=""
	F  S A=$O(^K200(K,A)) Q:A=""  D  Q:E'=""
	. S F=P_"/oBDS_"_K_"_"_A_".xml"
	. O $$REAL(F):(NEWVERSION):2 E  S E="Datei "_F_" konnte nicht angelegt werden" Q
	. U $$REAL(F) D FILE(K,A) C $$REAL(F)
	. S R=R_$S(R="":"",1:"##")_F
	U $P
	Q $S(E'="":E,1:R)
FILE(K,A)	N P,M
	W "<?xml version=""1.0"" encoding=""ISO-8859-1""?>",!
	W "<oBDS Schema_Version=""3.0.5"">",!,"<Absender Absender_ID=""",$$X(A),""" Software_ID=""EVA Arbeitsplatz""/>",!
	W "<Menge_Patient>",! S P=""
	F  S P=$O(^K200(K,A,P)) Q:P=""  D
	. D STAMM(P) W "<Menge_Meldung>",! S M=""
	. F  S M=$O(^K200(K,A,P,M)) Q:M=""  D MELDUNG(P,M)
	. W "</Menge_Meldung>",!,"</Patient>",!
	W "</Menge_Patient>",!,"</oBDS>",!
	Q
STAMM(P)	N X,IK,V S X=$G(^SD(P_".01")),IK=$P($G(^KK(+$G(^SD(P_".1444")))),"$&",2),V=$G(^SD(P_".12"))
	W "<Patient Patient_ID=""",P,""">",!,"<Patienten_Stammdaten>",!
	I IK'=""!(V'="") W "<Versichertendaten_GKV>" W:IK'="" "<IKNR>",$$X(IK),"</IKNR>" W:V'="" "<GKV_Versichertennummer>",$$X(V),"</GKV_Versichertennummer>" W "</Versichertendaten_GKV>",!
	W "<Nachname>",$$X($P(X,"$&")),"</Nachname>",!,"<Vornamen>",$$X($P(X,"$&",2)),"</Vornamen>",!
	W "<Geschlecht>",$$X($G(^SD(P_".06"))),"</Geschlecht>",!
	W "<Geburtsdatum>",$S($G(^SD(P_".02")):$ZD(^SD(P_".02"),"YEAR-MM-DD"),1:""),"</Geburtsdatum>",!
	W "</Patienten_Stammdaten>",!
	Q
MELDUNG(P,M)	N N,G,S S N=$$FIND^KRMDATA(P,M) Q:N=""
	S G=$NA(^KRMDATA("KRM",P,N,"Meldung"))
	W "<Meldung Meldung_ID=""",$$X(M),""" Melder_ID=""",$$X($G(@G@("MelderID"))),""">",!
	W "<Meldebegruendung>",$$X($G(@G@("Meldebegruendung"))),"</Meldebegruendung>",!
	W "<Meldeanlass>",$$X($G(@G@("Meldungstyp"))),"</Meldeanlass>",!
	W "<Tumorzuordnung Tumor_ID=""",$$X($G(@G@("TumorID"))),""">",!
	W "<Primaertumor_ICD><Code>",$$X($TR($G(@G@("Diagnose")),"*")),"</Code></Primaertumor_ICD>",!
	S S=$G(@G@("Diagnosedatum Genauigkeit")) S:S="" S="E"
	W "<Diagnosedatum Datumsgenauigkeit=""",$$X(S),""">",$$ISO($G(@G@("Diagnosedatum"))),"</Diagnosedatum>",!
	S S=$G(@G@("Seitenlokalisation")) W:S'="" "<Seitenlokalisation>",$$X(S),"</Seitenlokalisation>",!
	W "</Tumorzuordnung>",!,"</Meldung>",!
	Q
ISO(D)	; dd.mm.yyyy -> yyyy-mm-dd, other forms unchanged
	Q:D'?2N1"."2N1"."4N $$X(D)  Q $E(D,7,10)_"-"_$E(D,4,5)_"-"_$E(D,1,2)
X(T)	; T with XML's special characters escaped
	N I,C,R S R=""
	F I=1:1:$L(T) S C=$E(T,I),R=R_$S(C="&":"&amp;",C="<":"&lt;",C=">":"&gt;",C="""":"&quot;",1:C)
	Q R
