PALI	; Stand-in: patient lists ^PALI("LI",n,property) and their patient-command lock (PATCMDSPERRE 1); exceptions
	; for a patient and day are kept in ^PALI("PATCMDSPERRE","EXC",patient,n,day)
	Q
hasActivePatientCommandLockPALs()	; 1 when a list has the patient-command lock on
	N N,R S N="",R=0 F  S N=$O(^PALI("LI",N)) Q:N=""  I $G(^PALI("LI",N,"PATCMDSPERRE")) S R=1 Q
	Q R
getFirstActivePatientCommandLock(EIO,P)	; "n;" and Base64 of name;text;command;icon;abbreviation;colours of the first locked list of P without an exception today
	N N,R,A S N=""
	F  S N=$O(^PALI("LI",N)) Q:N=""  I $G(^PALI("LI",N,"PATCMDSPERRE")),$D(^PALI("LI",N,"PAT",P)),'$D(^PALI("PATCMDSPERRE","EXC",P,N,+$H)) Q
	Q:N="" ""
	S R=N F A="BEZ","TEXT","BEFEHL","ICON","KUE","KUFG","KUHG" S R=R_";"_$$BAS64ENC^UTIL1($G(^PALI("LI",N,A)))
	Q R
savePatientCommandLockExceptionEntry(EIO,N,BEZ,P,DK,NAME,GRUND)	; the lock of list N is waived for patient P today
	S ^PALI("PATCMDSPERRE","EXC",P,N,+$H)=DK_"^"_NAME_"^"_GRUND_"^"_$H_"^"_EIO
	Q
setUUID(N)	; a random id for list N
	N U,I S U="" F I=1:1:32 S U=U_$E("0123456789abcdef",$R(16)+1)
	S ^PALI("LI",N,"UUID")=U
	Q
