/*
 * Immutable value naming a remote resource by type, key and an optional path, compared field by
 * field.
 */
package adb;

import java.util.Objects;

/**
 * RemoteRef - 远程引用类，用于表示对远程资源的引用
 * 
 * 该类封装了一个远程引用，包含类型、键和路径信息
 */
public class RemoteRef {
    public final String type;
    public final String key;
    public final String path;
    
    public RemoteRef(String type, String key, String path) {
        this.type = type;
        this.key = key;
        this.path = path;
    }
    
    /**
     * 获取键
     * @return 键值
     */
    public final String getKey() {
        return this.key;
    }
    
    /**
     * 获取路径
     * @return 路径值，可能为 null
     */
    public final String getPath() {
        return this.path;
    }
    
    /**
     * 获取类型
     * @return 类型值
     */
    public final String getType() {
        return this.type;
    }
    
    /**
     * 重写equals方法，比较两个RemoteRef对象是否相等
     * @param other 要比较的对象
     * @return 如果两个对象相等返回true，否则返回false
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RemoteRef)) {
            return false;
        } else {
            // Fields are compared with Objects.equals, so two null paths count as equal.
            RemoteRef o = (RemoteRef) other;
            if (!Objects.equals(this.type, o.type)) {
                return false;
            } else if (!Objects.equals(this.key, o.key)) {
                return false;
            } else {
                return Objects.equals(this.path, o.path);
            }
        }
    }
    
    /**
     * 重写hashCode方法，返回该对象的哈希码
     * @return 哈希码
     */
    public int hashCode() {
        // A null path adds 0. For example, with path null the result is (type.hashCode() * 31 +
        // key.hashCode()) * 31, while type and key are hashed directly.
        return (((this.type.hashCode() * 31) + this.key.hashCode()) * 31) + (this.path == null ? 0 : this.path.hashCode());
    }
    
    /**
     * 重写toString方法，返回该对象的字符串表示
     * @return 字符串表示
     */
    public String toString() {
        return "Ref(type=" + this.type + ", key=" + this.key + ", path=" + this.path + ")";
    }
}
