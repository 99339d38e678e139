TMUTIL5	; Stand-in: online appointment services (doctors and messages of termed in ^TMED, video rooms in ^VIOMEDI)
	Q
DOCLIST(U)	; the termed doctors ^TMED("doctor",id,"data",...) into ^K200(id,doctor,"titel"|"last_name"|"first_name")
	N ID,D S ID=$$GETID^UTIL2(),D=""
	F  S D=$O(^TMED("doctor",D)) Q:D=""  D
	. S ^K200(ID,D,"titel")=$G(^TMED("doctor",D,"data","title")),^K200(ID,D,"last_name")=$G(^TMED("doctor",D,"data","last_name")),^K200(ID,D,"first_name")=$G(^TMED("doctor",D,"data","first_name"))
	Q ID
SENDMESS(DOC,P,EM,TEL,TI,B64,TYP,ST,EN,X)	; message (text Base64, ISO-8859-15) to patient P queued in ^TMED("messages","out",n): "0 n", "1 reason" else
	N N,T,K Q:EM=""&(TEL="") "1 Weder E-Mail-Adresse noch Mobilnummer"
	S T=$$BAS64DEC^UTIL1(B64) Q:T="" "1 Kein Text"
	S N=$I(^TMED("messages","out"))
	S K=$NA(^TMED("messages","out",N,"message")),@K@("from")=DOC,@K@("to")=EM,@K@("tel")=TEL,@K@("title")=TI
	S @K@("name")=$P($G(^SD(P_".01")),"$&"),@K@("gender")=$G(^SD(P_".06")),@K@("message")=T,@K@("message_sms")=$E(T,1,160)
	S @K@("type")=TYP,@K@("start")=ST,@K@("end")=EN,^TMED("messages","out",N,"pnr")=P
	Q "0 "_N
GetListOfTerminZeiten(TP,H)	; free times "HH:MM,..." of plan TP on the day of $H value H
	N T,M,E S T=$ZD(+H,"YEARMMDD"),E="",M="" F  S M=$$FREE^UTIL3(TP,T,M) Q:M=""  S E=E_$S(E="":"",1:",")_$E(M\60+100,2,3)_":"_$E(M#60+100,2,3)
	Q E
getMeetingDuration(U,TP,H)	; slot length of plan TP (minutes)
	Q +$P($$ZEIT^UTIL3(TP,$ZD(+H,"YEARMMDD")),"^",3)
getViomediPatientList()	; video appointments of today not yet in a waiting room: ^K200(id,room id)="room id;plan;patient;yyyyMMdd;minute;nr"
	N ID,P,T,M,R,X S ID=$$GETID^UTIL2(),T=$ZD($H,"YEARMMDD"),P=""
	F  S P=$O(^TM(P)) Q:P=""  S M="" F  S M=$O(^TM(P,T,M)) Q:M=""  S R="" F  S R=$O(^TM(P,T,M,R)) Q:R=""  S X=^TM(P,T,M,R) I $P(X,";",11)'="",$P(X,";",6)="" D
	. S ^K200(ID,$P(X,";",11))=$P(X,";",11)_";"_P_";"_$P(^TM(P,T,M,R,1),";",3)_";"_T_";"_M_";"_R
	Q ID
