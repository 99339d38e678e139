ETSPRO2	; Stand-in: the request of the TSS billing information for the eTerminservice (FHIR message bundle, base64)
	Q
MsgBundle(TO,PAR)	; bundle addressed to TO asking for the appointments since PAR("since") (yyyymmdd)
	N X,ID S ID=$$FetchRequestID^ETSPRO1()
	S X="<Bundle xmlns=""http://hl7.org/fhir""><id value=""ETS-"_ID_"""/><type value=""message""/>"
	S X=X_"<entry><resource><MessageHeader><eventCoding><code value=""TSS-Abrechnungsinformation-Anforderung""/></eventCoding>"
	S X=X_"<destination><endpoint value="""_TO_"""/></destination></MessageHeader></resource></entry>"
	S X=X_"<entry><resource><Parameters><parameter><name value=""since""/><valueDate value="""_$G(PAR("since"))_"""/></parameter></Parameters></resource></entry></Bundle>"
	Q $$B64(X)
B64(S)	; Base64 of S
	N T,R,I,A,B,C,X S T="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",R=""
	F I=1:3:$L(S) S A=$A(S,I),B=$A(S,I+1),C=$A(S,I+2),X=A*65536+($S(B<0:0,1:B)*256)+$S(C<0:0,1:C) D
	. S R=R_$E(T,X\262144+1)_$E(T,X\4096#64+1)_$S(B<0:"=",1:$E(T,X\64#64+1))_$S(C<0:"=",1:$E(T,X#64+1))
	Q R
