KIMUTIL	; Stand-in: KIM mail folders ^KIMMAIL(folder,id) (listing, outbox subfolders ^KIMFOLDR), cards from ^PRM("TI","KARTE",handle), one-time passwords, eAU notification lists, sending through the server
	; Card records: handle<<type<<holder<<terminal<<PIN status<<slot<<mandant$&client system$&workplace$&user$&BSNR<<<<ICCSN
	Q
filterFolder(F,S,DIR,N,USER)	; up to N mails of folder F of user USER below ID S (from the newest if S=""), copied to ^K200(handle); answers the handle
	N H,C,K S H=$I(^K200),C=0,K=$S(S="":"",1:S+1)
	F  S K=$O(^KIMMAIL(F,K),-1) Q:K=""  Q:N>0&(C'<N)  I $$MINE(F,K,$G(USER)) M ^K200(H,K)=^KIMMAIL(F,K) S C=C+1
	Q $S(C:H,1:"")
filterFolderEndIndex(F,S,E,USER)	; all mails of folder F of user USER with S <= ID <= E
	N H,C,K S H=$I(^K200),C=0,K=S-1
	F  S K=$O(^KIMMAIL(F,K)) Q:K=""  Q:K>E  I $$MINE(F,K,$G(USER)) M ^K200(H,K)=^KIMMAIL(F,K) S C=C+1
	Q $S(C:H,1:"")
MINE(F,K,USER)	; a mail belongs to every user unless it names another one
	Q:K'=+K 0 Q:'$D(^KIMMAIL(F,K))#10 0
	Q (USER="")!($G(^KIMMAIL(F,K,"user"))="")!($G(^KIMMAIL(F,K,"user"))=USER)
collectKimMail(F,AKZ,S,DIR,N)	; outbox: up to N (all if <1) mails of folder F whose doctor is one of AKZ (comma list; all if empty)
	N H,C,K,D S H=$I(^K200),C=0,K=$S(S="":"",1:S+1)
	F  S K=$O(^KIMMAIL(F,K),-1) Q:K=""  Q:N>0&(C'<N)  I K=+K,$D(^KIMMAIL(F,K))#10 S D=$G(^KIMMAIL(F,K,"doctor")) I AKZ=""!(D'=""&((","_AKZ_",")[(","_D_","))) M ^K200(H,K)=^KIMMAIL(F,K) S C=C+1
	Q $S(C:H,1:"")
lockKIMFOLDR()	; the outbox subfolders are edited by one workplace at a time
	N L S L=$G(^KIMFOLDR("LOCK"))
	I L'="",$P(L,"^",2)'=$J,$$AGE^KVCONNER($P(L,"^"))<900 Q "Die Unterordner werden gerade von Prozess "_$P(L,"^",2)_" bearbeitet"
	S ^KIMFOLDR("LOCK")=$H_"^"_$J Q "OK"
unlockKIMFOLDR	K:$P($G(^KIMFOLDR("LOCK")),"^",2)=$J ^KIMFOLDR("LOCK") Q
insertSubfolder(P,NAME,AKZ)	; a new subfolder at position P; the ones from P on move down
	N I S I="" F  S I=$O(^KIMFOLDR("OUBX",I),-1) Q:I=""  Q:I<P  M ^KIMFOLDR("OUBX",I+1)=^KIMFOLDR("OUBX",I) K ^KIMFOLDR("OUBX",I)
	S ^KIMFOLDR("OUBX",P,"name")=NAME,^KIMFOLDR("OUBX",P,"akzlist")=AKZ Q
editSubfolder(OLD,P,NAME,AKZ)	D deleteSubfolder(OLD),insertSubfolder(P,NAME,AKZ) Q
deleteSubfolder(P)	; remove the subfolder at position P; the ones below move up
	N I K ^KIMFOLDR("OUBX",P) S I=P F  S I=$O(^KIMFOLDR("OUBX",I)) Q:I=""  M ^KIMFOLDR("OUBX",I-1)=^KIMFOLDR("OUBX",I) K ^KIMFOLDR("OUBX",I)
	Q
readOtp(IDX)	Q $G(^PRM("TI","KIM","account",IDX,"otp"))
insertOtp(IDX,OTP)	S ^PRM("TI","KIM","account",IDX,"otp")=OTP Q
updateEioList(T,L,SPEC,EIOS)	; workplaces to notify of eAU/receipt events: ^PRM("KVCONNECT","NOTIFY",type,list[,entry])
	I SPEC="" S ^PRM("KVCONNECT","NOTIFY",T,L)=EIOS Q
	S ^PRM("KVCONNECT","NOTIFY",T,L,SPEC)=EIOS Q
killEioList(T,L,SPEC)	I SPEC="" K ^PRM("KVCONNECT","NOTIFY",T,L) Q
	K ^PRM("KVCONNECT","NOTIFY",T,L,SPEC) Q
CARDS(T,M,CT,SEP)	; the cards of type T (all if "") of mandant M (all if "") at terminal CT (all if ""), SEP between them
	N H,R,C S H="",R="" F  S H=$O(^PRM("TI","KARTE",H)) Q:H=""  S C=^PRM("TI","KARTE",H) I (T=""!($P(C,"<<",2)=T))&(M=""!($P($P(C,"<<",7),"$&")=M))&(CT=""!($P(C,"<<",4)=CT)) S R=R_$S(R="":"",1:SEP)_C
	Q R
callGetCards(WP,T,USER,CT,M)	; "0>>>>" and the cards (">>" between them) as the Konnektor lists them
	Q:$$getKonnektorIP^TIVER05(WP)="" "1>>F}r den Arbeitsplatz "_WP_" ist kein Konnektor eingetragen"
	Q "0>>>>"_$$CARDS(T,M,CT,">>")
getSmcbKIM(M,WP,ACC,SEP)	; "0>>>>" TLS flag SEP client certificate file SEP service directory SEP SMC-B cards (">>" between them)
	Q "0>>>>"_$S($G(^PRM("TI","KONNEKTOR","SECURE","KOMMUNIKATION"))="X":1,1:0)_SEP_"eva.p12"_SEP_$$getKonnektorIP^TIVER05(WP)_SEP_$$CARDS("SMC-B",M,"",">>")
callVerifyPin(TLS,P12,SDS,CARD)	; the PIN is verified at the card terminal; the stand-in's cards carry their PIN status
	N H S H=$P(CARD,"<<") Q:H=""!'$D(^PRM("TI","KARTE",H)) "1>>Die Karte "_H_" ist nicht gesteckt"
	S $P(^PRM("TI","KARTE",H),"<<",5)="VERIFIED" Q "0>>>>VERIFIED"
signEAB(WP,CARD,IDS,UUID,U)	; sign the eArztbrief PDFs of the outbox mails IDS (comma list) with the card of the comfort signature UUID
	Q $$SIGN(WP,CARD,IDS,UUID,U,"")
callJobSignEAB(WP,CARD,IDS,UUID,EIO)	Q $$SIGN(WP,CARD,IDS,UUID,"*",EIO)
SIGN(WP,CARD,IDS,UUID,U,EIO)	; each mail's second document is signed through the Konnektor (DOCSIG^TICURL2); "0>>>>" and the signed IDs
	N I,ID,F,R,E,X S R="",E=""
	F I=1:1:$L(IDS,",") S ID=$P(IDS,",",I) I ID'="" D  Q:E'=""
	. S F=$G(^KIMMAIL("OUBX",ID,"documents",2)) I F="" S E="Die Nachricht "_ID_" hat keinen Arztbrief" Q
	. S F=$$DOCPATH(U,EIO,ID,F),X=$$SIGNFILE^TICURL2(F,F,"",$P(CARD,"<<")) I +X'=0 S E=$P(X,">>",2,9) Q
	. S ^KIMMAIL("OUBX",ID,"documents",2,"signed")=$$MS^KVCONNER D:UUID'="" USE^TICOMSIG(UUID) S R=R_$S(R="":"",1:",")_ID
	Q $S(E'="":"1>>"_E,1:"0>>>>"_R)
DOCPATH(U,EIO,ID,F)	; the file of an outbox document: <evaext>/<KIM base folder>/<UCI>/DRAFT/<ID>/<name> (U="*": any UCI)
	N P S P=$$EVAEXT^TICURL1(EIO)_"/"_$G(^PRM("KVCONNECT","BASE"),"KVCONNECT")_"/"_U_"/DRAFT/"_ID_"/"_F
	Q $S(U="*":$ZSEARCH(P),1:P)
copyToFormmail(U,IDS,CTX)	; hand the outbox mails IDS to the server for sending with login context CTX
	N I,ID,N S N=0 Q:'$D(^PRM("TI","KIM","loginContext",CTX)) "1>>Der Aufrufkontext "_CTX_" existiert nicht"
	F I=1:1:$L(IDS,",") S ID=$P(IDS,",",I) I ID'="",$D(^KIMMAIL("OUBX",ID)) S ^KIMMAIL("FORMMAIL",ID)=CTX_"^"_$H,N=N+1
	Q "0>>>>"_N
getSmcbCard(M)	Q $$CARDS("SMC-B",M,"",">>")
collectHBA2(WP)	; the HBAs at the card terminals go into ^HBACARD(ICCSN) with their holder's name (assignments already made stay); "0>>>>" and a count
	N H,C,I,N S H="",N=0 F  S H=$O(^PRM("TI","KARTE",H)) Q:H=""  S C=^PRM("TI","KARTE",H) I $P(C,"<<",2)="HBA",$P(C,"<<",9)'="" S I=$P(C,"<<",9),^HBACARD(I,"name")=$P(C,"<<",3),N=N+1
	Q "0>>>>"_N_" HBA"_$S(N=1:"",1:"s")_" eingelesen"
