TMHG	; Stand-in: event log of the appointment services ^TMHG("LOG",$H,n)="level^source^text"
	Q
TMLOG(U,L,S,T)	N H S H=$H S ^TMHG("LOG",H,$O(^TMHG("LOG",H,""),-1)+1)=L_"^"_S_"^"_T
	Q
