RECALLCHARTS	; Stand-in: chart filters of the Recall overview per workplace, ^RECALLCHARTS(eio,"ART"|"ZEIT"|"UI",name)=1/0
	; the getters answer 1 without a workplace, 2 while nothing is stored (defaults), else the names set to 1
	Q
setRecallArtenFilter(E,N,S)	Q $$SET(E,"ART",N,S)
setZeitraumFilter(E,N,S)	Q $$SET(E,"ZEIT",N,S)
setUIFilter(E,N,S)	Q $$SET(E,"UI",N,S)
getRecallArtenFilter(E)	N R S R=$$GET($G(E),"ART") Q $S(R=1!(R=2)!(R=""):R,1:"$&"_R)
getZeitraumFilter(E)	Q $$GET($G(E),"ZEIT")
getUIFilter(E)	Q $$GET($G(E),"UI")
SET(E,F,N,S)	Q:E=""!(N="") 1
	S ^RECALLCHARTS(E,F,N)=+S
	Q 0
GET(E,F)	; names set to 1, separated by "$&"
	Q:E="" 1  Q:'$D(^RECALLCHARTS(E,F)) 2
	N N,R S R="",N="" F  S N=$O(^RECALLCHARTS(E,F,N)) Q:N=""  I ^(N) S R=R_$S(R="":"",1:"$&")_N
	Q R
