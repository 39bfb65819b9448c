package galnono.launcher.component.box;

import y.b_2;

public class GenericFileProvider extends b_2 {
}
