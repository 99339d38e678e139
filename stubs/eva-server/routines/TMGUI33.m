TMGUI33	; Stand-in: video consultation appointments (appointments in ^TM, see ^UTIL3; room id in field 11)
	Q
createAppointment(P,TTJ,MIN,TP,D,TXT,DK,SCH,NAME,SEX,GEB,MOB,TEL,EM,ID)	; books a video appointment: nr, "0" when the time is taken
	N R Q:$$BUSY^UTIL3(TP,TTJ,MIN,MIN+D) 0
	S R=$O(^TM(TP,TTJ,MIN,""),-1)+1
	S ^TM(TP,TTJ,MIN,R)=TP_";"_D_";"_TXT_";"_DK_";;;;"_SCH_";"_$H_";"_$H_";"_ID,^TM(TP,TTJ,MIN,R,1)="TM;"_R_";"_P
	Q R
getViomediID(TP,P,TTJ,MIN,R)	; room id of an appointment
	Q:$P($G(^TM(TP,TTJ,MIN,R,1)),";",3)'=P ""
	Q $P($G(^TM(TP,TTJ,MIN,R)),";",11)
deleteAppointment(P,TP,TTJ,MIN,R,ID)	; removes the appointment of room ID
	I $P($G(^TM(TP,TTJ,MIN,R)),";",11)=ID K ^TM(TP,TTJ,MIN,R) K ^VIOMEDI("pin",ID)
	Q
storeEmailUserdata(P,EM)	; new e-mail address of patient P
	S ^SD(P_".09")=EM
	Q 1
setParams(TP,P,TTJ,MIN,R,EIO,PAR)	; the appointment of a waiting video patient
	S PAR("TP")=TP,PAR("PNR")=P,PAR("TTJ")=TTJ,PAR("MIN")=MIN,PAR("NR")=R,PAR("EIO")=EIO
	Q
setToWaitingRoom(PAR)	; marks the appointment as taken into the waiting room (marker = time)
	N K S K=$NA(^TM(PAR("TP"),PAR("TTJ"),PAR("MIN"),PAR("NR"))) Q:'$D(@K)
	S $P(@K,";",6)=$P($H,",",2)
	Q
