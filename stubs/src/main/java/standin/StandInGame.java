package standin; public class StandInGame { public static void main(String[] a){} }
