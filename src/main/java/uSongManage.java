/*
 * Default-package entry class that inherits all its behaviour from USongManage.
 */
import com.js.usongmanage.USongManage;

public final class uSongManage extends USongManage {
}
