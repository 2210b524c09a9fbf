package adb;

/** 一条 ADB 消息：命令、两个参数与负载（UsbAdbConnection 读取时填写） */
public final class AdbMessage {
    public int command;
    public int arg0;
    public int arg1;
    public byte[] data;
}
