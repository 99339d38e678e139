EVAMAILJ	; Stand-in: mass mail jobs of EVA-Mail ^WELVEDOR("job",id,...): status, counters, owner (claim with
	; heartbeat), recipients ^WELVEDOR("job",id,"pat",pnr) = "" pending, "sent" or "error" (,"err" Base64 text,
	; ,"zip" ZIP password); a job is created in status "init" (seed data), the client writes the mail part
	; ("mail") and confirms it; the stand-in makes no per-recipient documents, so preparation ends at once
	Q
getJobList()	; one record a job ($C(30)), fields ($C(31)): id, status, sent, errors, total, owner, owner stale,
	; description (Base64), origin workplace, origin (Base64), start, end, status time, status by (Base64),
	; status workplace, resume after
	N J,R,X S J="",R=""
	F  S J=$O(^WELVEDOR("job",J)) Q:J=""  I $D(^(J,"status")) D
	. S X=J_$C(31)_^WELVEDOR("job",J,"status") D CNT(J)
	. S X=X_$C(31)_$G(^WELVEDOR("job",J,"sent"))_$C(31)_$G(^("error"))_$C(31)_$G(^("total"))_$C(31)_$G(^("owner"))
	. S X=X_$C(31)_$$STALE(J)_$C(31)_$$BAS64ENC^UTIL1($G(^WELVEDOR("job",J,"description")))_$C(31)_$G(^("originEIO"))
	. S X=X_$C(31)_$$BAS64ENC^UTIL1($G(^WELVEDOR("job",J,"originIdent")))_$C(31)_$G(^("start"))_$C(31)_$G(^("end"))
	. S X=X_$C(31)_$G(^WELVEDOR("job",J,"statusTime"))_$C(31)_$$BAS64ENC^UTIL1($G(^("statusIdent")))_$C(31)_$G(^("statusEIO"))
	. S X=X_$C(31)_$G(^WELVEDOR("job",J,"resumeAfter"))
	. S R=R_$S(R="":"",1:$C(30))_X
	Q R
CNT(J)	; counters of job J from its recipients
	N P,S,E,T S P="",(S,E,T)=0
	F  S P=$O(^WELVEDOR("job",J,"pat",P)) Q:P=""  S T=T+1 S:^(P)="sent" S=S+1 S:^(P)="error" E=E+1
	S ^WELVEDOR("job",J,"sent")=S,^("error")=E,^("total")=T
	Q
STALE(J)	; 1 when the owner sent no heartbeat for 2 minutes
	N H S H=$G(^WELVEDOR("job",J,"heartbeat")) Q:$G(^("owner"))=""!(H="") 0
	Q $$SEC($H)-$$SEC(H)>120
SEC(H)	Q H*86400+$P(H,",",2)
claimJob(J,R)	; workplace R takes job J (ready or running, free or stale owner, not deferred): 1, else 0
	N S S S=$G(^WELVEDOR("job",J,"status"))
	Q:S'="ready"&(S'="running") 0
	Q:$G(^WELVEDOR("job",J,"owner"))'=""&'$$STALE(J) 0
	Q:$G(^WELVEDOR("job",J,"resumeAfter"))'=""&($$SEC($G(^("resumeAfter")))>$$SEC($H)) 0
	S ^WELVEDOR("job",J,"owner")=R,^("heartbeat")=$H K ^("resumeAfter")
	Q 1
releaseJob(J,R)	; R gives job J free
	K:$G(^WELVEDOR("job",J,"owner"))=R ^("owner"),^WELVEDOR("job",J,"heartbeat")
	Q
heartbeat(J,R)	; R still works on job J
	S:$G(^WELVEDOR("job",J,"owner"))=R ^WELVEDOR("job",J,"heartbeat")=$H
	Q
confirmJob(J,SAL,ZIP,DK,EIO)	; the mail part of job J (status init) is written: salutation, ZIP mode; answers the
	; new status, "" when J is not being configured
	Q:$G(^WELVEDOR("job",J,"status"))'="init" ""
	N D,F,I S ^WELVEDOR("job",J,"mail","salutation")=SAL,^("zipMode")=ZIP,D=DK_" - "_$G(^PRM("DEVVT",EIO,"NAME"))
	S ^WELVEDOR("job",J,"originEIO")=EIO,^("originIdent")=D,^("start")=$H
	D SETST(J,"prepare",EIO,DK)
	; preparation: the general attachments lie in the job's folder 0_Uebergreifend
	S D=$$jobDirectory(J)_"/0_Uebergreifend/",I=0 K ^WELVEDOR("job",J,"mail","attachment")
	F  S F=$ZSEARCH($$LOCAL(D)_"*") Q:F=""  S I=I+1,^WELVEDOR("job",J,"mail","attachment",I)=D_$P(F,"/",$L(F,"/"))
	D SETST(J,"ready",EIO,DK)
	Q "ready"
cancelCreation(J)	; drops job J while it is being configured
	K:$G(^WELVEDOR("job",J,"status"))="init" ^WELVEDOR("job",J)
	Q
setStatus(J,ST,R,EIO,DK)	; status ST asked by workplace R: 1, or 0 when J is no longer active or ST is no change
	N S S S=$G(^WELVEDOR("job",J,"status"))
	Q:"^prepare^ready^running^paused^"'[("^"_S_"^")!(S=ST) 0
	Q:"^running^paused^canceled^"'[("^"_ST_"^") 0
	D SETST(J,ST,EIO,DK) S:ST="canceled" ^WELVEDOR("job",J,"end")=$H
	Q 1
SETST(J,ST,EIO,DK)	S ^WELVEDOR("job",J,"status")=ST,^("statusTime")=$H,^("statusEIO")=EIO,^("statusIdent")=DK Q
nextRecipient(J,R,LP,LR,LE)	; records the result LR (1 sent, 0 error with Base64 text LE) of recipient LP and
	; answers status, sent, errors, total and, while running, the next recipient: pnr, address, salutation,
	; attachments ($C(23)) and ZIP password (Base64); "notowner" when R no longer owns J
	N S,P,X Q:$G(^WELVEDOR("job",J,"owner"))'=R "notowner"
	S ^WELVEDOR("job",J,"heartbeat")=$H
	I LP'="",$D(^WELVEDOR("job",J,"pat",LP)) S ^(LP)=$S(LR=1:"sent",1:"error") S:LR'=1 ^(LP,"err")=LE
	D CNT(J) S S=^WELVEDOR("job",J,"status")
	S X=S_$C(31)_^WELVEDOR("job",J,"sent")_$C(31)_^("error")_$C(31)_^("total")
	Q:S'="running" X
	S P="" F  S P=$O(^WELVEDOR("job",J,"pat",P)) Q:P=""  Q:^(P)=""
	Q:P="" X
	Q X_$C(31)_P_$C(31)_$G(^SD(P_".09"))_$C(31)_$$BAS64ENC^UTIL1($$ANREDE(P,$G(^WELVEDOR("job",J,"mail","salutation"))))_$C(31)_$$BAS64ENC^UTIL1($$ATT(J,P))_$C(31)_$$BAS64ENC^UTIL1($G(^WELVEDOR("job",J,"pat",P,"zip")))
ANREDE(P,I)	; salutation I of the mail dialog (0 none, 1 from the master data, 2 "Sehr geehrte", 3 "Hallo", 4 "Liebe")
	N N,W S N=$P($G(^SD(P_".01")),"$&"),W=$G(^SD(P_".06"))="W"
	Q:'I!(N="") ""
	Q:I=3 "Hallo "_$S(W:"Frau ",1:"Herr ")_N_","
	Q:I=4 $S(W:"Liebe Frau ",1:"Lieber Herr ")_N_","
	Q $S(W:"Sehr geehrte Frau ",1:"Sehr geehrter Herr ")_N_","
ATT(J,P)	; the recipient's own attachments: server paths of the files in the job folder <pnr>
	N D,F,R S D=$$jobDirectory(J)_"/"_P_"/",R=""
	F  S F=$ZSEARCH($$LOCAL(D)_"*") Q:F=""  S R=R_$S(R="":"",1:$C(23))_D_$P(F,"/",$L(F,"/"))
	Q R
deferJob(J,R,SEC)	; parks job J for SEC seconds and gives it free: the time to resume after ($H), "" when not owner
	N H Q:$G(^WELVEDOR("job",J,"owner"))'=R ""
	S H=$$SEC($H)+SEC,H=(H\86400)_","_(H#86400),^WELVEDOR("job",J,"resumeAfter")=H K ^("owner"),^("heartbeat")
	Q H
finishJob(J,R,EIO)	; job J is done: 1, 0 when R is not its owner
	Q:$G(^WELVEDOR("job",J,"owner"))'=R 0
	D CNT(J),SETST(J,"finished",EIO,$G(^WELVEDOR("job",J,"statusIdent")))
	S ^WELVEDOR("job",J,"end")=$H K ^("owner"),^("heartbeat")
	Q 1
recipientList(J,AFTER,N)	; up to N recipients after pnr AFTER ($C(30)), fields ($C(31)): pnr, status, sex, initials,
	; name (Base64), birth date, insurance number, insurance (Base64), address, error (Base64)
	N P,R,C,NM S P=AFTER,R="",C=0
	F  S P=$O(^WELVEDOR("job",J,"pat",P)) Q:P=""!(C'<N)  S C=C+1 D
	. S NM=$G(^SD(P_".01"))
	. S R=R_$S(R="":"",1:$C(30))_P_$C(31)_^WELVEDOR("job",J,"pat",P)_$C(31)_$G(^SD(P_".06"))_$C(31)_$$BAS64ENC^UTIL1($E($P(NM,"$&",2))_$E(NM))
	. S R=R_$C(31)_$$BAS64ENC^UTIL1($P(NM,"$&")_", "_$P(NM,"$&",2))_$C(31)_$S($G(^SD(P_".02")):$ZD(^(P_".02"),"DD.MM.YEAR"),1:"")
	. S R=R_$C(31)_$G(^SD(P_".12"))_$C(31)_$$BAS64ENC^UTIL1($G(^SD(P_".11")))_$C(31)_$G(^SD(P_".09"))_$C(31)_$G(^WELVEDOR("job",J,"pat",P,"err"))
	Q R
hasAnyError(J)	; 1 when a recipient of job J failed
	N P,E S P="",E=0 F  S P=$O(^WELVEDOR("job",J,"pat",P)) Q:P=""  I ^(P)="error" S E=1 Q
	Q E
createErrorPal(J,TB,NAME)	; new patient list NAME of the failed recipients of job J, its text module TB: the list number
	N N,P S N=$O(^PALI("LI",""),-1)+1,^PALI("LI",N,"BEZ")=NAME,^PALI("LI",N,"TEXT")="Massenversand "_J
	S P="" F  S P=$O(^WELVEDOR("job",J,"pat",P)) Q:P=""  S:^(P)="error" ^PALI("LI",N,"PAT",P)=""
	K ^TTT(TB) S ^TTT(TB,1)="; "_NAME,^TTT(TB)=1
	Q N
jobDirectory(J)	; server folder of job J's files
	Q "/evaext/TEMP/WelveDor/"_$G(^WELVEDOR("job",J,"uci"),"EVA")_"/job/"_J
LOCAL(D)	; server path /evaext/... on this host (the data folder's evaext/)
	Q $ZDIRECTORY_$E(D,2,$L(D))
domainAliases()	; alias groups of mail domains "canonical=alias1,alias2|..." from ^PRM("EVAMAIL","domainAlias",canonical)
	N D,R S D="",R=""
	F  S D=$O(^PRM("EVAMAIL","domainAlias",D)) Q:D=""  S R=R_$S(R="":"",1:"|")_D_"="_^(D)
	Q R
