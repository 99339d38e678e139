ZeiterfassungAbsence	; Stand-in: vacation, absence and illness days of the Zeiterfassung (see Zeiterfassung.m)
	Q
SETDAYS(K,T,Y)	; days T ("dd.mm.yyyy,time$&...") become absences of type Y
	N I,X,D F I=1:1:$L(T,"$&") S X=$P(T,"$&",I),D=$$H^Zeiterfassung($P(X,",")) K ^ZEITERFASSUNG("absence",K,"d",D) S ^(D)=Y_"$&"_$P(X,",",2)
	D COUNT(K,$$YEAR^Zeiterfassung(D)),RECALC^Zeiterfassung(K) Q
enterVacation(K,T,N,G,A)	D SETDAYS(K,T,"Urlaub"_$S($G(G)'="":" ("_G_")",1:"")),addLogEntry^Zeiterfassung(K,"Urlaub","Urlaub eingetragen durch "_A) Q
enterAbsence(K,T,N,Y,G,A)	D SETDAYS(K,T,$S($G(Y)'="":Y,1:"Abwesenheit")_$S($G(G)'="":" ("_G_")",1:"")),addLogEntry^Zeiterfassung(K,"Abwesenheit","Abwesenheit eingetragen durch "_A) Q
enterIllness(K,T,N,Y,G,A)	D SETDAYS(K,T,"Krankheit"_$S($G(G)'="":" ("_G_")",1:"")),addLogEntry^Zeiterfassung(K,"Krankheit","Krankheit eingetragen durch "_A) Q
COUNT(K,Y)	; counts the vacation, illness and absence days of year Y (half days count half)
	N D,A,W,F,L S F=$$H^Zeiterfassung("01.01."_Y),L=$$H^Zeiterfassung("31.12."_Y),(A("U"),A("K"),A("A"))=0,D=F-1
	F  S D=$O(^ZEITERFASSUNG("absence",K,"d",D)) Q:D=""!(D>L)  S W=$P(^(D),"$&") I W'["antrag" S A($S($E(W,1,6)="Urlaub":"U",$E(W,1,9)="Krankheit":"K",1:"A"))=A($S($E(W,1,6)="Urlaub":"U",$E(W,1,9)="Krankheit":"K",1:"A"))+$S("morning,afternoon"[$P(^(D),"$&",2)&($P(^(D),"$&",2)'=""):.5,1:1)
	S W=A("U")*$$getHoursPerVacationDay(K),^ZEITERFASSUNG("absence",K,Y,"vacationDays")=A("U"),^("illnessDays")=A("K"),^("absenceDays")=A("A"),^("vacationHours")=W
	Q
getHoursPerVacationDay(K,P)	; the profile's weekly hours over its working days
	N I,M,N,W S:$G(P)="" P=$G(^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile")) S (M,N)=0
	F I=4:1:10 S W=$G(^ZEITERFASSUNG("parameter","profiles",P,$$WDAY^Zeiterfassung(I),"worktime")) I W S M=M+W,N=N+1
	Q:'N 0 Q M/N/60
getAbsenceRequestDates(K,H)	Q $G(^ZEITERFASSUNG("requests",K,H,"data"))
