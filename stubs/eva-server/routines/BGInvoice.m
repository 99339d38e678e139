BGInvoice	; Stand-in: BG and private invoices for the invoice editor and print dialogs.
	; Fields of a record are separated by $C(31), records by $C(30).
	; Templates: ^PRM("BG","invoice",type,tpl)=name, (tpl,page,"textElement",n) and (tpl,page,"image",n) as returned;
	; invoice block ^PRM("BG","invoice","template",tpl,page,"block"), heading font (tpl,page,"heading","fontstyle");
	; R forms ^PRM("BG","invoice","R",rType,page,n); heads ^PRM("BG","invoice","HEAD",head).
	; Open BG invoice of a patient: ^BQN(pid)=number$&date(yyMMdd), its positions ^BQN(pid,"Z",n)=
	; date;;number;;factor;;fee;;text;;reason;;special costs;;material code;;struck;;material costs;;slip no.;;slip;;fee schedule.
	; Printed invoices (private and BG): ^BQR(pid,date(yyMMdd),number)=date|number|sum|abbreviation|type (BG or PL)|...|four address
	; lines of the payer in fields 13-16 (read by the PL print), positions (pid,date,number,"Z",n), print info (pid,date,number,"PRINT").
	Q
F()	Q $C(31)
L()	Q $C(30)
getInvoiceTemplateNames(T,P)	; "type|tpl|name" per template having page P
	N I,R S I="",R=""
	F  S I=$O(^PRM("BG","invoice",T,I)) Q:I=""  I $D(^PRM("BG","invoice",T,I,P))!($G(^PRM("BG","invoice",T,I))'="") S R=R_$S(R="":"",1:$$L())_T_$$F()_I_$$F()_$G(^PRM("BG","invoice",T,I))
	Q R
getInvoiceTemplateData(T,I,P)	; text elements "n|textType|width|height|x|y|align|font"
	Q $$LIST($NA(^PRM("BG","invoice",T,I,P,"textElement")))
getInvoiceTemplateImage(T,I,P)	; images "n|type|file|scaling|x|y"
	Q $$LIST($NA(^PRM("BG","invoice",T,I,P,"image")))
LIST(G)	N N,R S N="",R=""
	F  S N=$O(@G@(N)) Q:N=""  S R=R_$S(R="":"",1:$$L())_@G@(N)
	Q R
saveInvoiceTemplate(T,I,P,NAME,N,TT,AL,X,Y,W,H,FONT)	; stores text element N of template I
	S ^PRM("BG","invoice",T,I)=NAME
	S ^PRM("BG","invoice",T,I,P,"textElement",N)=N_$$F()_TT_$$F()_W_$$F()_H_$$F()_X_$$F()_Y_$$F()_AL_$$F()_FONT
	Q
saveInvoiceTemplateImages(T,I,P,NAME,N,TY,X,Y,FILE,SC)	; stores image N of template I (the file lies in <evaext>/vorlagen)
	S ^PRM("BG","invoice",T,I)=NAME
	S ^PRM("BG","invoice",T,I,P,"image",N)=N_$$F()_TY_$$F()_FILE_$$F()_SC_$$F()_X_$$F()_Y
	Q
saveInvoiceTemplateHeading(I,FONT)	; font of the address heading of template I
	S ^PRM("BG","invoice","template",I,"main","heading","fontstyle")=FONT
	S ^PRM("BG","invoice","template",I,"follow","heading","fontstyle")=FONT
	Q
saveInvoiceTemplateBlock(I,X,Y,W,H,FONT,SIZE,P)	; position of the invoice block of template I on page P
	S ^PRM("BG","invoice","template",I,P,"block")=I_$$F()_W_$$F()_H_$$F()_X_$$F()_Y_$$F()_FONT_$$F()_SIZE
	Q
getInvoiceTemplateBlock(I,P)	; "tpl|width|height|x|y|font|size" or ""
	Q $G(^PRM("BG","invoice","template",I,P,"block"))
getInvoiceBGBlock(I)	; the BG block takes the place of the invoice block on the main page
	Q $G(^PRM("BG","invoice","template",I,"main","block"))
getBGTemplate(RT,P,HEAD)	; R form: heading, invoice block, BG block, foot ("x|y|w|h|font|size"), then free texts; "" = default form
	Q $$LIST($NA(^PRM("BG","invoice","R",RT,P)))
saveBGTemplate(T,RT,P,X,Y,W,H,FONT,SIZE)	; one fixed block (T heading, invoiceBlock, bgBlock or bgFoot) of the R form
	N N S N=$S(T="heading":1,T="invoiceBlock":2,T="bgBlock":3,T="bgFoot":4,1:0) Q:'N
	S ^PRM("BG","invoice","R",RT,P,N)=X_$$F()_Y_$$F()_W_$$F()_H_$$F()_FONT_$$F()_SIZE
	Q
getBGBlock(RT,HEAD,PAT,D,NR)	; fill-in values of the BG block: patient, date of birth, insurance number, invoice number, date
	N S S S=$G(^SD(PAT_".01"))
	Q $P(S,"$&",2)_" "_$P(S,"$&")_$$F()_$ZD(+$G(^SD(PAT_".02")),"DD.MM.YEAR")_$$F()_$G(^SD(PAT_".12"))_$$F()_NR_$$F()_D
getOpenBGInvoiceNames()	; "pid|name" of all patients with an open BG invoice
	N P,R S P="",R=""
	F  S P=$O(^BQN(P)) Q:P=""  I $G(^BQN(P))'="" S R=R_$S(R="":"",1:$$L())_P_$$F()_$TR($P($G(^SD(P_".01")),"$&",1,2),"$&",", ")
	Q R
getOldBGInvoices(PAT)	; "date|number" of the printed BG invoices
	N D,N,R S D="",R=""
	F  S D=$O(^BQR(+PAT,D)) Q:D=""  S N="" F  S N=$O(^BQR(+PAT,D,N)) Q:N=""  I $P(^BQR(+PAT,D,N),$$F(),5)="BG" S R=R_$S(R="":"",1:$$L())_D_$$F()_N
	Q R
getInvoiceNumber(PAT)	; "date;;number" of the printed invoices (private and BG)
	N D,N,R S D="",R=""
	F  S D=$O(^BQR(+PAT,D)) Q:D=""  S N="" F  S N=$O(^BQR(+PAT,D,N)) Q:N=""  S R=R_$S(R="":"",1:$$L())_D_";;"_N
	Q R
getInvoiceDataOld(PAT,D)	; positions of the open invoice, each led by the invoice date D
	Q $$ROWS($NA(^BQN(+PAT,"Z")),D)
getInvoiceData(PAT,D,NR)	; positions of printed invoice NR
	Q $$ROWS($NA(^BQR(+PAT,D,NR,"Z")),D)
ROWS(G,D)	N N,R S N="",R=""
	F  S N=$O(@G@(N)) Q:N=""  S R=R_$S(R="":"",1:$$L())_D_";;"_@G@(N)
	Q R
bgZiffernAbrechnen(PAT,SUM,DK)	; bills the open invoice: it becomes a printed one, the open one is removed
	N NR,D,A S PAT=+PAT Q:$G(^BQN(PAT))=""
	S NR=$P(^BQN(PAT),"$&"),D=$P(^BQN(PAT),"$&",2),A=$G(^SD(PAT_".1444")) S:A'="" A=$G(^KK(A))
	S ^BQR(PAT,D,NR)=D_$$F()_NR_$$F()_SUM_$$F()_DK_$$F()_"BG"_$TR($J("",8)," ",$$F())_$TR($P(A,"$&",1,4),"$&",$$F())
	M ^BQR(PAT,D,NR,"Z")=^BQN(PAT,"Z")
	K ^BQN(PAT)
	D ADDTG^EVASRV(PAT,"BG",$H,"BG-Rechnung "_NR_" abgerechnet: "_$FN(SUM,"",2)_" EUR",DK)
	Q
saveBGPrintInfo(PAT,NR,RT,HEAD)	; R form and head the invoice was printed with
	N D S D="" F  S D=$O(^BQR(+PAT,D)) Q:D=""  I $D(^BQR(+PAT,D,NR)) S ^BQR(+PAT,D,NR,"PRINT")=RT_$$F()_HEAD Q
	Q
getBGPrintInfo(PAT)	; "number|rType|head"
	N D,N,R S D="",R=""
	F  S D=$O(^BQR(+PAT,D)) Q:D=""  S N="" F  S N=$O(^BQR(+PAT,D,N)) Q:N=""  I $D(^BQR(+PAT,D,N,"PRINT")) S R=R_$S(R="":"",1:$$L())_N_$$F()_^BQR(+PAT,D,N,"PRINT")
	Q R
isStationed(PAT)	; "S" for an in-patient treatment case
	Q $G(^SD(+PAT_".STAT"))
getBGHeadInformation(HEAD)	; fields of the practice head HEAD ("" = head 1)
	Q $G(^PRM("BG","invoice","HEAD",$S(HEAD="":1,1:HEAD)))
getOldBGHead(RT,HEAD)	Q $$getBGHeadInformation(HEAD)
saveBGHead(HEAD,A,B,C,D,E,F,G,H,I,J,K,L,M,N)	; stores the fields of a practice head
	S ^PRM("BG","invoice","HEAD",+HEAD)=A_$$F()_B_$$F()_C_$$F()_D_$$F()_E_$$F()_F_$$F()_G_$$F()_H_$$F()_I_$$F()_J_$$F()_K_$$F()_L_$$F()_M_$$F()_$$F()_N
	Q
