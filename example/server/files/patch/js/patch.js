// Installed by the widget patch.
var PATCH_VERSION = "1.0.1";
