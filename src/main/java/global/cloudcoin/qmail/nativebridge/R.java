package global.cloudcoin.qmail.nativebridge;

public final class R {
    private R() {}
}
