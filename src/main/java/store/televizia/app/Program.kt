package store.televizia.app

/** EPG-ს ერთი პროგრამის ჩანაწერი */
data class Program(val start: Long, val stop: Long, val title: String)
