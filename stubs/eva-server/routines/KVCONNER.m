KVCONNER	; Stand-in: KV-Connect (and KIM, flag K=1) mail folders in ^MAIL/^KIMMAIL, index ^MAILI/^KIMMAILI, locks ^MAILLOCK/^KIMMLOCK
	; Replies are "0 <text>" on success, "<code> <reason>" otherwise.
	Q
GL(K)	Q $S($G(K):"^KIMMAIL",1:"^MAIL")
LK(K)	Q $S($G(K):"^KIMMLOCK",1:"^MAILLOCK")
MS()	; now in milliseconds since 1970 (as the client's timestamps)
	N H S H=$H Q (H-47117*86400+$P(H,",",2))*1000
MAILLOCK(U,F,EIO,RID,K)	; lock folder F for workplace EIO/client RID; a lock of another client younger than 15 minutes refuses
	N L,G S G=$$LK($G(K)),L=$G(@G@(F))
	I L'="",$P(L,"^",3)'=RID,$$AGE($P(L,"^"))<900 Q "1 Der Ordner ist gesperrt durch Arbeitsplatz "_$P(L,"^",2)
	S @G@(F)=$H_"^"_EIO_"^"_RID
	Q "0 OK"
AGE(H)	; seconds since $H value H
	Q:H'["," 999999 N N S N=$H Q N-H*86400+$P(N,",",2)-$P(H,",",2)
MAILNUM(U,F,D,K)	; change the mail counter of folder F by D
	N G S G=$$GL($G(K)) Q "0 "_$I(@G@(F),D)
MDN(U,OID,MID,TS,K)	; a receipt (MDN) for the sent mail with Message-ID OID: stamp it, answer its mail ID
	N G,I,ID S G=$$GL($G(K)),I=$S($G(K):"^KIMMAILI",1:"^MAILI")
	S ID=$G(@I@("MSGID",OID,"SENT")) Q:ID="" "1 Keine gesendete Nachricht mit der Message-ID "_OID
	Q:'$D(@G@("SENT",ID)) "1 Die Nachricht "_ID_" existiert nicht mehr"
	S @G@("SENT",ID,"mdn")=TS S:MID'="" @I@("MSGID",MID,"MDN")=ID
	Q "0 "_ID
DELETE(U,F,IDS,RID,K)	; move the mails IDS (comma list) of folder F to the trash; in the trash they are removed for good
	N G,I,ID,R S G=$$GL($G(K)),R=""
	F I=1:1:$L(IDS,",") S ID=$P(IDS,",",I) I ID'="",$D(@G@(F,ID)) D
	. I F'="TRSH" M @G@("TRSH",ID)=@G@(F,ID) S @G@("TRSH",ID,"deleted")=$$MS,@G@("TRSH",ID,"deletedFrom")=F,@G@("TRSH")=$G(@G@("TRSH"))+1
	. K @G@(F,ID) S @G@(F)=$G(@G@(F))-1 S R=R_$S(R="":"",1:",")_ID
	Q "0 "_R
RESTORE(U,IDS,RID,K)	; move the mails IDS from the trash back to the folder they were deleted from
	N G,I,ID,F,R S G=$$GL($G(K)),R=""
	F I=1:1:$L(IDS,",") S ID=$P(IDS,",",I) I ID'="",$D(@G@("TRSH",ID)) D
	. S F=$G(@G@("TRSH",ID,"deletedFrom")) S:F="" F="INBX"
	. M @G@(F,ID)=@G@("TRSH",ID) K @G@(F,ID,"deleted"),@G@(F,ID,"deletedFrom"),@G@("TRSH",ID)
	. S @G@(F)=$G(@G@(F))+1,@G@("TRSH")=$G(@G@("TRSH"))-1 S R=R_$S(R="":"",1:",")_ID
	Q "0 "_R
REMOUBX(U,IDS,RID,K)	; remove the sent mails IDS from the outbox and free the outbox lock
	N G,I,ID,R S G=$$GL($G(K)),R=""
	F I=1:1:$L(IDS,",") S ID=$P(IDS,",",I) I ID'="",$D(@G@("OUBX",ID)) K @G@("OUBX",ID) S @G@("OUBX")=$G(@G@("OUBX"))-1,R=R_$S(R="":"",1:",")_ID
	S @$$LK($G(K))@("OUBX")=""
	Q "0 "_R
checkUserCertificate(U,USER,VT)	; VT = dd.mm.yyyy from the KV-Connect box: store it ($H day) and answer the days left; -2 (no warning) above 30 days
	N D S D=$$FUNC^%DATE($P(VT,".",2)_"/"_$P(VT,".",1)_"/"_$P(VT,".",3)) Q:'D -2
	S ^PRM("KVCONNECT","ZERTIFIKAT","USER",USER,"validTo")=D
	Q $S(D-$H>30:-2,1:D-$H)
PATABGL(PNR,SD01,SD06,SD133)	; patient matching (KIM): take over the checked data of a message; SD01 = Base64 of name$&first name$&title$&street$&ZIP city$&dd.mm.yyyy
	N D,I,V S D=$$BAS64DEC^UTIL1(SD01)
	F I=1:1:3 S V=$P(D,"$&",I) S:V'="" $P(^SD(PNR+.01),"$&",I)=V
	S:$P(D,"$&",4)'="" ^SD(PNR+.03)=$P(D,"$&",4) S:$P(D,"$&",5)'="" ^SD(PNR+.04)=$P(D,"$&",5)
	S V=$P(D,"$&",6) S:V?2N1"."2N1"."4N ^SD(PNR+.02)=$$FUNC^%DATE($P(V,".",2)_"/"_$P(V,".",1)_"/"_$P(V,".",3))
	S:SD06'="" ^SD(PNR+.06)=SD06 S:SD133'="" ^SD(PNR+.133)=SD133
	Q
