Zeiterfassung	; Stand-in: staff time tracking of the Zeiterfassung plug-in in ^ZEITERFASSUNG
	; ("parameter","general"|"absence",key)=value, ("parameter","user",dk,key)=value,
	; ("parameter","profiles",profile,weekday,"worktime")=minutes (and "times"),
	; ("parameter","holidays",day)=name, ("stechuhr",dk,day,"t",second)=Kommen|Gehen (",second,"status"
	; sent|accepted|declined), ("stechuhr",dk,day,"ruest")=seconds, ("stechuhr",dk,"saldo")=seconds,
	; ("absence",dk,"d",day)=type$&time (",day,"req")=request), ("absence",dk,year,counter),
	; ("requests",dk,$H)=type$&request$&reason$&status (",$H,"data")), ("correction",dk,day,second,n),
	; ("log",dk,$H,n)=category$&text. Days are $H days, texts use "$&" between fields.
	Q
	; ---- dates and times
H(D)	; dd.mm.yyyy -> $H day
	N T,M,Y,A S T=+$P(D,"."),M=+$P(D,".",2),Y=+$P(D,".",3),A=14-M\12,Y=Y+4800-A,M=12*A+M-3
	Q (153*M+2\5)+T+(365*Y)+(Y\4)-(Y\100)+(Y\400)-32045-2393471
DATE(H)	Q $ZD(H,"DD.MM.YEAR")
TIME(S)	Q $TR($J(S\3600,2)_":"_$J(S#3600\60,2)_":"_$J(S#60,2)," ","0")
SEC(T)	Q $P(T,":")*3600+($P(T,":",2)*60)+$P(T,":",3)
WDAY(H)	Q $P("Donnerstag,Freitag,Samstag,Sonntag,Montag,Dienstag,Mittwoch",",",H#7+1)
YEAR(H)	Q +$P($$DATE(H),".",3)
NOW()	Q $P($H,",",2)
	; ---- staff
NAME(K)	Q $G(^KZ("DIKTAT",K))
INGRP(K,G)	; in one of the groups G ("G1$&G2$&" or one group), or G empty
	Q:G="" 1
	N B S B=$G(^KZ("DIKTATP",K,"BGRUPPE")) Q:B="" 0
	Q ("$&"_G_"$&")[("$&"_B_"$&")
getDKAndNameInZerf(G)	N K,R S K="",R="",G=$G(G)
	F  S K=$O(^ZEITERFASSUNG("parameter","user",K)) Q:K=""  I '$G(^ZEITERFASSUNG("parameter","user",K,"hideDK")),$$INGRP(K,G) S R=R_$S(R="":"",1:$C(10))_K_"$&"_$$NAME(K)
	Q R
getDKsInZerf(G)	N K,R S K="",R="",G=$G(G)
	F  S K=$O(^ZEITERFASSUNG("parameter","user",K)) Q:K=""  I '$G(^ZEITERFASSUNG("parameter","user",K,"hideDK")),$$INGRP(K,G) S R=R_$S(R="":"",1:"$&")_K
	Q R
getAllDks(G)	N K,R S K="",R="",G=$G(G)
	F  S K=$O(^KZ("DIKTAT",K)) Q:K=""  I K'=" ",$$INGRP(K,G) S R=R_$S(R="":"",1:$C(10))_K_"$&"_$$NAME(K)
	Q R
getDKGroups()	N K,B,R,S S K="",R="" F  S K=$O(^KZ("DIKTATP",K)) Q:K=""  S B=$G(^KZ("DIKTATP",K,"BGRUPPE")) S:B'="" S(B)=""
	S B="" F  S B=$O(S(B)) Q:B=""  S R=R_$S(R="":"",1:"$&")_B
	Q R
getParams(T)	N K,R S K="",R=""
	F  S K=$O(^ZEITERFASSUNG("parameter",T,K)) Q:K=""  I $D(^(K))#2 S R=R_$S(R="":"",1:$C(10))_K_"$&"_^(K)
	Q R
getDKParams(K)	N P,R,I S R="" F I="ruestzeit","arbeitszeitProfile","arbeitszeitProfile2","urlaubstage","partTime","hideDK","flextimeBefore","flextimeAfter","entryDate","exitDate","flextimeActive" S R=R_$S(I="ruestzeit":"",1:"$&")_$G(^ZEITERFASSUNG("parameter","user",K,I))
	Q R
copyDKParams(P,V,G)	N K S K="" F  S K=$O(^ZEITERFASSUNG("parameter","user",K)) Q:K=""  S:$$INGRP(K,$G(G)) ^ZEITERFASSUNG("parameter","user",K,P)=V
	Q
getFirstTrackedDay(K)	N D S D=$O(^ZEITERFASSUNG("stechuhr",K,0)) Q $S(D=+D:D,1:"")
	; ---- passwords and log
getAdminPasswords()	N I,R S I="",R="" F  S I=$O(^ZEITERFASSUNG("parameter","general","adminPasswords",I)) Q:I=""  S R=R_$S(R="":"",1:$C(23))_$$PASSDEC^UTIL1(^(I))
	Q R
countWrongPassword(K,A)	N N S N=$I(^ZEITERFASSUNG("parameter","user",K,$S(+$G(A):"wrongAdminPassword",1:"wrongPassword")))
	D addLogEntry(K,"Anmeldung","Falsches Passwort"_$S(+$G(A):" (Administratoren Ansicht)",1:"")_", Fehlversuch "_N)
	Q
resetWrongPassword(K,A)	S ^ZEITERFASSUNG("parameter","user",K,$S(+$G(A):"wrongAdminPassword",1:"wrongPassword"))=0 Q
addLogEntry(K,C,T)	N H S H=$H S ^ZEITERFASSUNG("log",K,H,$I(^ZEITERFASSUNG("log",K,H)))=C_"$&"_T Q
getLogsOfDK(K,A)	N H,N,R S H="",R=""
	F  S H=$O(^ZEITERFASSUNG("log",K,H)) Q:H=""  S N=0 F  S N=$O(^ZEITERFASSUNG("log",K,H,N)) Q:N=""  S R=R_$S(R="":"",1:$C(10))_H_"$&"_$P(^(N),"$&")_"$&"_K_"$&"_$P(^(N),"$&",2,99)
	Q R
	; ---- working time
PROFILE(K,D)	Q $S($G(^ZEITERFASSUNG("stechuhr",K,D,"worktimeProfile"))'="":^("worktimeProfile"),1:$G(^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile")))
SOLL(K,D)	; target seconds of day D: the profile's minutes, none on holidays, less vacation or illness
	N P,S,A S P=$$PROFILE(K,D) Q:P="" 0
	S S=$G(^ZEITERFASSUNG("parameter","profiles",P,$$WDAY(D),"worktime"))*60 Q:$D(^ZEITERFASSUNG("parameter","holidays",D)) 0
	S A=$G(^ZEITERFASSUNG("absence",K,"d",D)) Q:A="" S Q:$P(A,"$&")["antrag" S
	Q $S($P(A,"$&",2)="morning":S\2,$P(A,"$&",2)="afternoon":S\2,1:0)
IST(K,D)	; worked seconds of day D: Kommen to Gehen (to now while clocked in today), set-up time,
	; less the statutory break (30 min above 6 h, 45 min above 9 h) not taken between the periods
	N T,S,B,P,G,L S T="",S=0,P=0,G="",L=""
	F  S T=$O(^ZEITERFASSUNG("stechuhr",K,D,"t",T)) Q:T=""  D
	. I ^(T)="Kommen" S:L'="" P=P+T-L S G=T Q
	. I G'="" S S=S+T-G,G="",L=T
	I G'="",D=+$H S S=S+$$NOW-G
	S S=S+$G(^ZEITERFASSUNG("stechuhr",K,D,"ruest"))
	I $G(^ZEITERFASSUNG("parameter","general","break")) S B=$S(S>32400:2700,S>21600:1800,1:0)-P S:B>0 S=S-B
	Q S
getTimeDataOfDK(K,A)	N D,F,R,P,S,I,X,O,C S R="",O=+$G(^ZEITERFASSUNG("stechuhr",K,"saldoKorrektur")),F=$$getFirstTrackedDay(K) Q:F="" ""
	F D=F:1:+$H S S=$$SOLL(K,D) I S!$D(^ZEITERFASSUNG("stechuhr",K,D,"t")) D
	. S I=$$IST(K,D),O=O+I-S,P=$$POINTS(K,D),C=$G(^ZEITERFASSUNG("stechuhr",K,D,"comment"))
	. S R=R_$S(R="":"",1:$C(10))_K_"$&"_$$DATE(D)_"$&"_P_"$&"_S_"$&"_I_"$&"_(I-S)_"$&"_O_"$&"_C
	Q R
POINTS(K,D)	; "time;;Kommen;;status@time;;Gehen;;status%..." (@ is the client's paragraph sign)
	N T,R,X,O S T="",R="",O=0
	F  S T=$O(^ZEITERFASSUNG("stechuhr",K,D,"t",T)) Q:T=""  S X=$$TIME(T)_";;"_^(T)_";;"_$G(^(T,"status")) D
	. I O,^ZEITERFASSUNG("stechuhr",K,D,"t",T)="Gehen" S R=R_"@"_X,O=0 Q
	. S R=R_$S(R="":"",1:"%")_X,O=^ZEITERFASSUNG("stechuhr",K,D,"t",T)="Kommen"
	Q R
RECALC(K)	; the balance over all tracked days
	N D,F,O S O=+$G(^ZEITERFASSUNG("stechuhr",K,"saldoKorrektur")),F=$$getFirstTrackedDay(K) I F'="" F D=F:1:+$H S O=O+$$IST(K,D)-$$SOLL(K,D)
	S ^ZEITERFASSUNG("stechuhr",K,"saldo")=O Q
saveSaldo(K,S,A,G)	N O S ^ZEITERFASSUNG("stechuhr",K,"saldoKorrektur")=0 D RECALC(K)
	S ^ZEITERFASSUNG("stechuhr",K,"saldoKorrektur")=S-^ZEITERFASSUNG("stechuhr",K,"saldo") D RECALC(K)
	D addLogEntry(K,"Saldo","Saldo durch "_A_" auf "_$$TIME($S(S<0:-S,1:S))_$S(S<0:" (negativ)",1:"")_" gesetzt: "_$G(G)) Q
isLoggedIn(K)	N T S T=$O(^ZEITERFASSUNG("stechuhr",K,+$H,"t",""),-1) Q:T="" 0 Q ^(T)="Kommen"
getWorktimeOfDate(K,D)	N S S S=$$SOLL(K,$$H(D)) Q S/3600
getWorktimeProfiles()	N P,R S P="",R="" F  S P=$O(^ZEITERFASSUNG("parameter","profiles",P)) Q:P=""  S R=R_$S(R="":"",1:"$&")_P
	Q R
getWorktimeProfile(P)	N W,R,I S R="" F I=4,5,6,0,1,2,3 S W=$$WDAY(I) S:$D(^ZEITERFASSUNG("parameter","profiles",P,W)) R=R_$S(R="":"",1:"$&")_W_";"_$G(^(W,"times"))_";"_$G(^("worktime"))
	Q R
saveProfile(P,V)	N I,X K ^ZEITERFASSUNG("parameter","profiles",P) F I=1:1:$L(V,"$&") S X=$P(V,"$&",I) I $P(X,";")'="" S ^ZEITERFASSUNG("parameter","profiles",P,$P(X,";"),"times")=$P(X,";",2),^("worktime")=+$P(X,";",3)
	Q
setWorktimeProfiles(K,D,P,Q)	; profile P from day D on (Q: the second profile of alternate weeks)
	N X S ^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile")=P,^("arbeitszeitProfile2")=Q
	F X=D:1:D+6 S:$D(^ZEITERFASSUNG("stechuhr",K,X)) ^ZEITERFASSUNG("stechuhr",K,X,"worktimeProfile")=P
	Q
addRuestZeit(K)	S ^ZEITERFASSUNG("stechuhr",K,+$H,"ruest")=$G(^ZEITERFASSUNG("parameter","user",K,"ruestzeit"))*60 Q
	; ---- corrections
BOOK(K,D,O,N,C,S,G)	; time O of day D becomes N (O empty: new, N empty: deleted) as Kommen/Gehen C
	N A,X S A=C S:O'="" A=$G(^ZEITERFASSUNG("stechuhr",K,D,"t",$$SEC(O)),C),X=$$SEC(O)
	I O'="" M ^ZEITERFASSUNG("correction",K,D,"tmp")=^ZEITERFASSUNG("correction",K,D,X) K ^ZEITERFASSUNG("stechuhr",K,D,"t",X),^ZEITERFASSUNG("correction",K,D,X)
	S:'$D(^ZEITERFASSUNG("stechuhr",K,D,"worktimeProfile")) ^("worktimeProfile")=$G(^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile"))
	S X=$S(N'="":$$SEC(N),1:X) I N'="" S ^ZEITERFASSUNG("stechuhr",K,D,"t",X)=A,^(X,"status")=S
	M ^ZEITERFASSUNG("correction",K,D,X)=^ZEITERFASSUNG("correction",K,D,"tmp") K ^ZEITERFASSUNG("correction",K,D,"tmp")
	S ^ZEITERFASSUNG("correction",K,D,X,$O(^ZEITERFASSUNG("correction",K,D,X,""),-1)+1)=$S(N'="":N,1:O)_"$&"_G_"$&"_S
	D RECALC(K) Q
correctTime(K,D,O,N,G,C,A)	D BOOK(K,$$H(D),O,N,C,"accepted",G)
	D addLogEntry(K,"Zeitkorrektur",C_" am "_D_$S(O="":" eingetragen: "_N,N="":" geloescht: "_O,1:": "_O_" -> "_N)_" durch "_A) Q
sendCorrectionRequest(K,D,O,N,G,C)	N H,X S H=$H
	S ^ZEITERFASSUNG("requests",K,H)="Zeitkorrektur$&"_C_" am "_D_": "_$S(O="":"neu",1:O)_" -> "_$S(N="":"loeschen",1:N)_"$&"_G_"$&Offen",^(H,"data")=D_"$&"_O_"$&"_N_"$&"_C
	I O'="" S X=$$SEC(O) I $D(^ZEITERFASSUNG("stechuhr",K,$$H(D),"t",X)) S ^(X,"status")="sent",^ZEITERFASSUNG("correction",K,$$H(D),X,$O(^ZEITERFASSUNG("correction",K,$$H(D),X,""),-1)+1)=$S(N'="":N,1:O)_"$&"_G_"$&sent"
	D addLogEntry(K,"Antrag","Korrekturantrag "_C_" am "_D) Q
getTimeCorrectionHistory(K,D,S)	N N,R S N="",R="" F  S N=$O(^ZEITERFASSUNG("correction",K,$$H(D),S,N)) Q:N=""  S R=R_$S(R="":"",1:$C(10))_^(N)
	Q R
	; ---- requests
sendVacationRequest(K,T,N,G)	D REQ(K,"Urlaub",T,N,"",G) Q
sendAbsenceRequest(K,T,N,A,G)	D REQ(K,"Abwesenheit",T,N,A,G) Q
REQ(K,Y,T,N,A,G)	; request of type Y for the days T ("dd.mm.yyyy,time$&..."), N days
	N H,I,X S H=$H,^ZEITERFASSUNG("requests",K,H)=Y_"$&"_Y_$S(A'="":" ("_A_")",1:"")_" vom "_$P($P(T,"$&"),",")_" bis "_$P($P(T,"$&",$L(T,"$&")),",")_": "_N_"$&"_G_"$&Offen",^(H,"data")=T
	F I=1:1:$L(T,"$&") S X=$P(T,"$&",I) S ^ZEITERFASSUNG("absence",K,"d",$$H($P(X,",")))=Y_"santrag"_$S(G'="":" ("_G_")",1:"")_"$&"_$P(X,",",2),^($$H($P(X,",")),"req")=H
	D addLogEntry(K,"Antrag",Y_"santrag vom "_$P($P(T,"$&"),",")) Q
getRequestsOfDK(K,A)	N H,R S H="",R="" F  S H=$O(^ZEITERFASSUNG("requests",K,H)) Q:H=""  S R=R_$S(R="":"",1:$C(10))_K_"$&"_$P(^(H),"$&")_"$&"_H
	Q R
getRequestDetails(K,Y,H)	Q $P($G(^ZEITERFASSUNG("requests",K,H)),"$&",2,4)
getRequestTimeStampAbsence(K,Y,D)	Q $G(^ZEITERFASSUNG("absence",K,"d",$$H(D),"req"))
acceptRequest(K,Y,H,A)	N R,X S R=$G(^ZEITERFASSUNG("requests",K,H)) Q:$P(R,"$&",4)'="Offen"
	S $P(^ZEITERFASSUNG("requests",K,H),"$&",4)="Genehmigt",X=$G(^(H,"data"))
	I $P(R,"$&")="Zeitkorrektur" D BOOK(K,$$H($P(X,"$&")),$P(X,"$&",2),$P(X,"$&",3),$P(X,"$&",4),"accepted",$P(R,"$&",3))
	E  D SETDAYS^ZeiterfassungAbsence(K,X,$P(R,"$&")_$S($P(R,"$&",3)'="":" ("_$P(R,"$&",3)_")",1:""))
	D addLogEntry(K,"Antrag","Antrag vom "_$$DATE(+H)_" genehmigt durch "_A) Q
declineRequest(K,Y,H,A,G)	N R,X,I,D S R=$G(^ZEITERFASSUNG("requests",K,H)) Q:R=""
	S $P(^ZEITERFASSUNG("requests",K,H),"$&",4)="Abgelehnt"_$S($G(G)'="":": "_G,1:""),X=$G(^(H,"data"))
	I $P(R,"$&")="Zeitkorrektur" S D=$$H($P(X,"$&")),I=$P(X,"$&",2) I I'="",$D(^ZEITERFASSUNG("stechuhr",K,D,"t",$$SEC(I))) S ^($$SEC(I),"status")="declined",^ZEITERFASSUNG("correction",K,D,$$SEC(I),$O(^ZEITERFASSUNG("correction",K,D,$$SEC(I),""),-1)+1)=I_"$&"_$G(G)_"$&declined"
	I $P(R,"$&")'="Zeitkorrektur" F I=1:1:$L(X,"$&") S D=$$H($P($P(X,"$&",I),",")) K:$G(^ZEITERFASSUNG("absence",K,"d",D,"req"))=H ^ZEITERFASSUNG("absence",K,"d",D)
	D addLogEntry(K,"Antrag","Antrag vom "_$$DATE(+H)_" abgelehnt durch "_A_$S($G(G)'="":": "_G,1:"")) Q
	; ---- absences
getAllHolidays()	N D,R S D="",R="" F  S D=$O(^ZEITERFASSUNG("parameter","holidays",D)) Q:D=""  S R=R_$S(R="":"",1:$C(10))_$$DATE(D)_"$&"_^(D)
	Q R
getAbsenceDataOfDK(K)	N D,R S D="",R="" F  S D=$O(^ZEITERFASSUNG("absence",K,"d",D)) Q:D=""  S R=R_$S(R="":"",1:$C(10))_K_"$&"_$$DATE(D)_"$&"_$P(^(D),"$&",2)_"$&"_$P(^(D),"$&")
	Q R
getAbsenceWeekdays(K,Y)	; weekdays without working time in the profile, for every week of year Y
	N P,W,I,L,R S P=$G(^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile")),L="",R="" Q:P="" ""
	F I=4:1:8 S W=$$WDAY(I) S:'$G(^ZEITERFASSUNG("parameter","profiles",P,W,"worktime")) L=L_$S(L="":"",1:";")_W
	Q:L="" "" F I=1:1:53 S R=R_$S(R="":"",1:$C(10))_I_"$&"_L
	Q R
getAbsenceDaysOfDK(K,Y)	; taken vacation$&entitlement$&carried over$&remaining$&absence$&illness$&in hours
	N T,E,U,F S F=+$G(^ZEITERFASSUNG("parameter","user",K,"partTime")) D COUNT^ZeiterfassungAbsence(K,Y)
	S T=+$G(^ZEITERFASSUNG("absence",K,Y,"vacationDays")),E=+$G(^ZEITERFASSUNG("parameter","user",K,"urlaubstage")),U=+$G(^ZEITERFASSUNG("absence",K,Y,"leftOverVacationDays"))
	I F N H S H=$$getHoursPerVacationDay^ZeiterfassungAbsence(K) Q (T*H)_"$&"_(E*H)_"$&"_(U*H)_"$&"_(E+U-T*H)_"$&"_+$G(^ZEITERFASSUNG("absence",K,Y,"absenceDays"))_"$&"_+$G(^("illnessDays"))_"$&1"
	Q T_"$&"_E_"$&"_U_"$&"_(E+U-T)_"$&"_+$G(^ZEITERFASSUNG("absence",K,Y,"absenceDays"))_"$&"_+$G(^("illnessDays"))_"$&0"
getTotalVacationDaysOfYear(K,Y)	Q $G(^ZEITERFASSUNG("parameter","user",K,"urlaubstage"))+$G(^ZEITERFASSUNG("absence",K,Y,"leftOverVacationDays"))
getRemainingVacationDays(K,Y)	S:'$G(Y) Y=$$YEAR(+$H) D COUNT^ZeiterfassungAbsence(K,Y) Q $$getTotalVacationDaysOfYear(K,Y)-$G(^ZEITERFASSUNG("absence",K,Y,"vacationDays"))
getRemainingVacationHours(K,Y)	Q $$getRemainingVacationDays(K,$G(Y))*$$getHoursPerVacationDay^ZeiterfassungAbsence(K)
deleteAbsence(K,T,A)	N I,D F I=1:1:$L(T,"$&") S D=$$H($P($P(T,"$&",I),",")) K ^ZEITERFASSUNG("absence",K,"d",D)
	D COUNT^ZeiterfassungAbsence(K,$$YEAR(D)),RECALC(K),addLogEntry(K,"Abwesenheit","Abwesenheit geloescht durch "_A) Q
