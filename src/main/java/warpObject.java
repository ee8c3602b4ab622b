/**
 * Mutable holder of seven int fields for one entry of the canvas's objs array.
 */
class warpObject {

    int x, y, pos, dir, type, look, var;
}
