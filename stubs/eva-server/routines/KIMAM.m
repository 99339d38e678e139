KIMAM	; Stand-in: KIM accounts ^PRM("TI","KIM","account",i,...), login contexts ^PRM("TI","KIM","loginContext",i,...), address book entries ^UA
	Q
KIMPRM	; after a change of the accounts: every account keeps its index in "index"
	N I S I="" F  S I=$O(^PRM("TI","KIM","account",I)) Q:I=""  S ^PRM("TI","KIM","account",I,"index")=I
	Q
deleteContexts(IDX,ACC)	; remove the login contexts of account IDX, with ACC=1 the account too
	N C S C="" F  S C=$O(^PRM("TI","KIM","loginContext",C)) Q:C=""  K:$G(^PRM("TI","KIM","loginContext",C,"accountId"))=IDX ^PRM("TI","KIM","loginContext",C)
	K:ACC ^PRM("TI","KIM","account",IDX) Q
getMandantenAlleEIO()	; workplace&&mandant, "$$" between them (^PRM("TI","AP",eio,3))
	N E,R S R="",E="" F  S E=$O(^PRM("TI","AP",E)) Q:E=""  S:$G(^PRM("TI","AP",E,3))'="" R=R_$S(R="":"",1:"$$")_E_"&&"_^PRM("TI","AP",E,3)
	Q R
getAllMandantIds()	; every mandant once, "$&" between them
	N E,R,M S R="",E="" F  S E=$O(^PRM("TI","AP",E)) Q:E=""  S M=$G(^PRM("TI","AP",E,3)) I M'="",("$&"_R_"$&")'[("$&"_M_"$&") S R=R_$S(R="":"",1:"$&")_M
	Q R
getPKCS10Serial()	Q $I(^PRM("TI","KIM","admin","pkcs10serial"))
insertExpirations()	; the validTo of every account's certificate into ^PRM("TI","KIM","expiration",validTo,index)
	N I,N,V S I="",N=0 K ^PRM("TI","KIM","expiration")
	F  S I=$O(^PRM("TI","KIM","account",I)) Q:I=""  S V=$G(^PRM("TI","KIM","account",I,"validTo")) I V'="" S ^PRM("TI","KIM","expiration",V,I)="",N=N+1
	Q "0>>>>"_N_" Ablaufdaten eingetragen"
loadCertificates()	; the certificates are read from the Konnektor when the accounts are checked
	N I,N S I="",N=0 F  S I=$O(^PRM("TI","KIM","account",I)) Q:I=""  S:$G(^PRM("TI","KIM","account",I,"cert"))'="" N=N+1
	Q N_" Zertifikate der Benutzerkonten sind gespeichert"
killMetaData(F,ID)	; the metadata of an outbox mail before it is written again (its counter and documents stay)
	N S S S="" F  S S=$O(^KIMMAIL(F,ID,S)) Q:S=""  K:S'="documents" ^KIMMAIL(F,ID,S)
	Q
createEnrDir(U,ID)	; the folder of outbox mail ID: <evaext>/<KIM base folder>/<UCI>/DRAFT/<ID>
	N D S D=$$EVAEXT^TICURL1()_"/"_$G(^PRM("KVCONNECT","BASE"),"KVCONNECT")_"/"_U_"/DRAFT/"_ID
	ZSYSTEM "mkdir -p '"_D_"'" Q $S($ZSYSTEM:"1 Das Verzeichnis "_D_" konnte nicht angelegt werden",1:"0 "_D)
enterNewUA(U)	; a new, empty address book entry; answers its number
	N ID S ID=$O(^UA(""),-1)+1 F  Q:'$D(^UA(ID))  S ID=ID+1
	S ^UA(ID)="" Q ID
