ETSPRO1	; Stand-in: eTerminservice billing information (TSS) of the practice.
	; ^ETS("BILL",n)=appointment record (code^lastUpdate^start^end^priority^state^mapping^patient_number^
	; patient_name^gender^address^birthDate^practitioner^organization), ^ETS("CODE",code)=n,
	; ^ETS("SINCE")=yyyymmdd of the last successful fetch, ^ETS("UPDATE")=its time as text,
	; ^ETS("REQ")=last request number, KV-Connect credentials in ^PRM("KVCONNECT","LOGIN",...) (PASSENC^UTIL1)
	Q
FetchBillingInfoSize()	Q +$O(^ETS("BILL",""),-1)
FetchBillingInfo(N)	Q $G(^ETS("BILL",+N))
StoreBillingInfo(R)	; stores an appointment; 1 = new, 0 = updated (same code), -1 = no code
	N C,N S C=$P(R,"^") Q:C="" -1
	S N=$G(^ETS("CODE",C)) I N S $P(R,"^",7,8)=$P(^ETS("BILL",N),"^",7,8),^ETS("BILL",N)=R Q 0
	S N=$O(^ETS("BILL",""),-1)+1,^ETS("BILL",N)=R,^ETS("CODE",C)=N
	; assignment to a patient of the practice by name and date of birth
	N P,S S P="" F  S P=$O(^SD(P)) Q:P=""  I P#1=.01 S S=$G(^SD(P)) I $TR($P(S,"$&",1,2),"$&",", ")=$P(R,"^",9) D
	. S $P(^ETS("BILL",N),"^",8)=P\1
	Q 1
FetchLastSuccessfulSince()	Q $G(^ETS("SINCE"))
SetLastSuccessfulSince()	S ^ETS("SINCE")=$ZD($H,"YEARMMDD") Q
FetchLastSuccessfulUpdate()	Q $G(^ETS("UPDATE"))
SetLastSuccessfulUpdate()	S ^ETS("UPDATE")=$ZD($H,"DD.MM.YEAR 24:60") Q ^ETS("UPDATE")
FetchRequestID()	Q $I(^ETS("REQ"))
IsCredentialValid()	; 1 when user, password and PIN are stored
	Q ($G(^PRM("KVCONNECT","LOGIN","USER"))'="")&($G(^PRM("KVCONNECT","LOGIN","PASSWORD"))'="")&($G(^PRM("KVCONNECT","LOGIN","PIN"))'="")
SetCredentials(U,P,PIN)	; stores the KV-Connect login; 1 = stored
	Q:U=""!(P="") 0
	S ^PRM("KVCONNECT","LOGIN","USER")=$$PASSENC^UTIL1(U),^PRM("KVCONNECT","LOGIN","PASSWORD")=$$PASSENC^UTIL1(P),^PRM("KVCONNECT","LOGIN","PIN")=$$PASSENC^UTIL1(PIN)
	Q 1
