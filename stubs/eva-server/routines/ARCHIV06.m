ARCHIV06	; Stand-in: senders of the EVA Archiv in ^ARCHIVP("ABS",index)="name^deleted^killed"
	Q
SETNEU(NAME)	; adds the sender NAME under the next index; writes "0 index"
	N I L +^ARCHIVP("ABS"):5 E  W "2 Absenderliste gesperrt" Q
	S I=$O(^ARCHIVP("ABS",""),-1)+1 S:I<1 I=1
	S ^ARCHIVP("ABS",I)=$TR(NAME,"^")
	L -^ARCHIVP("ABS")
	W "0 ",I
	Q
