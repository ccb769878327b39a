package jp.co.jalralio.getsugakukaori.activity

/** A back target of the result screen; nothing is built in it here. */
class AdditionalUpdateActivity : CustomActivity()
