WBRSBR	; Stand-in: letters ^BR(P,yyyyMMdd,index,property) (layout in WFLOWUT4)
	Q
delete(P,D,I,X)	; deletes the letter
	K ^BR(P,D,I)
	Q
makeCopy(P,D,I,X,DK)	; copies the letter under today's date and the next index; answers "yyyyMMdd_index"
	N T,N S T=$ZD($H,"YEARMMDD"),N=$O(^BR(P,T,""),-1)+1
	M ^BR(P,T,N)=^BR(P,D,I) S ^BR(P,T,N,"GDAT")=T,^BR(P,T,N,"Status")="Kopie "_$G(DK)
	Q T_"_"_N
