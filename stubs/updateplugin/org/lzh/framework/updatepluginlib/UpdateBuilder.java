// Stand-in for the update library org.lzh.framework.updatepluginlib, which no registry here serves:
// only what MainActivity calls. This build has no update server, so check() only says so.
package org.lzh.framework.updatepluginlib;

public class UpdateBuilder {

    public static UpdateBuilder create() {
        return new UpdateBuilder();
    }

    public void check() {
        System.out.println("UpdateBuilder: this build has no update server, no update check is made");
    }
}
